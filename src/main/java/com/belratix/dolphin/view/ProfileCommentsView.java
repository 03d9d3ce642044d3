/*
 * Shows a profile's comments. refresh asks the server for profileId's comments, and
 * didReceiveComments copies the returned array into a new list for the adapter. hardRefresh clears
 * the adapter's list first, then fetches.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.belratix.app.R;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.view.Refreshable;
import com.belratix.dolphin.StormApi;

import java.util.ArrayList;
import java.util.List;

/** The wall of profileId ("me" for the player): a comment field, then the comments from the server. */
public class ProfileCommentsView extends FrameLayout implements Refreshable {
	protected String profileId;
	private ProfileCommentsViewAdapter adapter;

	public ProfileCommentsView(Context context, String profileId) {
		// Only this constructor creates the adapter. Subclasses built through the protected
		// constructor have a null adapter here and override refresh and hardRefresh.
		this(context, profileId, R.layout.profile_comments_view);
		this.adapter = new ProfileCommentsViewAdapter(context, profileId);
		((ListView) findViewById(R.id.list_view)).setAdapter(this.adapter);
	}

	/** For panels that show another list in the wall's place. */
	protected ProfileCommentsView(Context context, String profileId, int layoutId) {
		super(context);
		this.profileId = profileId;
		LayoutInflater.from(context).inflate(layoutId, this, true);
	}

	public void refresh() {
		StormApi.instance().getComments(this.profileId, new StormApiRequestDelegate() {
			public void apiCalledWithResult(StormHashMap result) {
				didReceiveComments(result);
			}
		});
	}

	/** Shows the loading row until the wall comes back from the server. */
	public void hardRefresh() {
		this.adapter.setcommentList(null);
		this.adapter.reloadData();
		refresh();
	}

	void didReceiveComments(StormHashMap result) {
		ArrayList<StormHashMap> comments = new ArrayList<StormHashMap>();
		List<?> received = result.getArray("comments");
		// A result without a comments array yields an empty list, not the null that hardRefresh
		// uses for the loading row.
		if (received != null) {
			for (Object comment : received) {
				comments.add((StormHashMap) comment);
			}
		}
		this.adapter.setcommentList(comments);
		this.adapter.reloadData();
	}
}
