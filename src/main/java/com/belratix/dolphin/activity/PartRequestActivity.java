package com.belratix.dolphin.activity;

import android.content.Intent;

import com.belratix.app.R;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.model.GameContext;

import java.util.ArrayList;

public class PartRequestActivity extends GiftRecipientActivity
{
    @Override
    protected void setPotentialRecipients() {
        ArrayList<Object> neighbors = GameContext.instance().groupMembers;
        giftableNeighbors = new ArrayList<Object>();
        if (neighbors != null) {
            giftableNeighbors.addAll(neighbors);
        }
    }

    @Override
    protected void performSend() {
        StormApi.instance().requestPart(itemId, allSelectedRecipientProfileIds.keySet(), new StormApiRequestDelegate() {
            public void apiCalledWithResult(StormHashMap callResult) {
                didReceiveSendGiftsResponse(callResult);
            }
        });
    }

    @Override
    protected int getContentViewId() {
        return R.layout.part_request_activity;
    }

    @Override
    protected void goBack() {
        Intent intent = CallCenter.getActivityIntent(this, "ConstructableActivity");
        transitToActivity(intent, R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);
    }

    public int labelImageId() {
        return R.drawable.label_request_from_neighbors;
    }
}
