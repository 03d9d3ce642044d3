package com.belratix.dolphin.activity;

import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.view.NeighborRequestRowView;
import com.belratix.base.StormHashMap;
import com.belratix.base.view.TableViewAdapter;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.ReceivedGiftItem;
import com.belratix.dolphin.view.PartRequestRowView;
import com.belratix.dolphin.view.ReceivedGiftRowView;

class MessageCenterActivityAdapter extends TableViewAdapter
{
    private MessageCenterActivity messageCenterActivity;
    private MessageSources messageSources;

    MessageCenterActivityAdapter(MessageCenterActivity activity) {
        messageCenterActivity = activity;
        messageSources = MessageCenterActivity.messageSources();
    }

    protected int getSections() {
        return AppBase.RPG_STORY() ? 6 : 4;
    }

    protected View getHeader(int section, View convertView, ViewGroup parent) {
        View view;
        if (section == 0) {
            TextView label;
            if (convertView == null) {
                label = new TextView(messageCenterActivity);
                label.setClickable(true);
            }
            else {
                label = (TextView) convertView;
            }
            label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            label.setTextColor(AppBase.CRIME_STORY()? Color.WHITE : Color.BLACK);
            label.setBackgroundColor(Color.TRANSPARENT);
            label.setText(String.format("  You have %d messages.", messageCenterActivity.newMessagesCount()));
            view = label;
        }
        else {
            ImageView imageView;
            if (convertView == null) {
                imageView = new ImageView(messageCenterActivity);
                imageView.setClickable(true);
            }
            else {
                imageView = (ImageView) convertView;
            }
            if (section == 1) {
                imageView.setImageResource(R.drawable.section_header_pending_gifts);
            }
            else if (section == 2) {
                imageView.setImageResource(R.drawable.section_header_neighbor_requests);
            }
            else if (section == 3) {
                imageView.setImageResource(R.drawable.section_header_materials_requests);
            }
            view = imageView;
        }
        return view;
    }

    protected int getRows(int section) {
        return (section == 1)? messageSources.receivedGifts.size() :
               (section == 2)? messageSources.groupInvites.size() :
               (section == 3)? messageSources.partRequests.size() :
               (section == 4)? messageSources.attacks.size() :
               (section == 5)? messageSources.protectionEvents.size() : 0;
    }

    protected boolean showHeaderForEmptySection(int section) {
        return (section == 0);
    }

    protected View getView(int section, int row, View cell, ViewGroup parent) {
        if (section == 1) {
            if (cell == null) {
                cell = new ReceivedGiftRowView(messageCenterActivity);
            }
            ReceivedGiftRowView rgrw = (ReceivedGiftRowView) cell;
            rgrw.pageSource = messageCenterActivity;
            ReceivedGiftItem receivedGiftItem = (ReceivedGiftItem) messageSources.receivedGifts.get(row);
            rgrw.setWithReceivedGiftItem(receivedGiftItem);
        }
        else if (section == 2) {
            if (cell == null) {
                cell = new NeighborRequestRowView(messageCenterActivity);
            }
            NeighborRequestRowView nrc = (NeighborRequestRowView) cell;
            StormHashMap requestItem = (StormHashMap) messageSources.groupInvites.get(row);
            nrc.setWithRequestItem(requestItem);
        }
        else if (section == 3) {
            if (cell == null) {
                cell = new PartRequestRowView(messageCenterActivity);
            }
            PartRequestRowView prrv = (PartRequestRowView) cell;
            StormHashMap requestItem = (StormHashMap) messageSources.partRequests.get(row);
            prrv.setWithRequestItem(requestItem);
        }
        else if (section == 4) {
            Log.d("Storm8", "MessageCenterActivity.getView: section 4. ReceivedAttackRowView has not yet implemented.");
        }
        else if (section == 5) {
            Log.d("Storm8", "MessageCenterActivity.getView: section 5. ProtectionRowView has not yet implemented.");
        }

        return cell;
    }
}
