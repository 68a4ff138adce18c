package com.iab.omid.library.displayio.c;

import android.view.View;

import com.iab.omid.library.displayio.d.f;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;

import org.json.JSONObject;

public class RootViewCollector implements a {
  private final a delegate;

  public RootViewCollector(a delegate) {
    this.delegate = delegate;
  }

  /**
   * Returns one entry per distinct root view, sorted by f.a in ascending order. Equal values keep
   * the order in which their sessions were visited. The list is empty when there is no session
   * manager.
   */
  ArrayList<View> getRootViews() {
    final ArrayList<View> rootViews = new ArrayList<>();
    final com.iab.omid.library.displayio.b.a adSessionManager = com.iab.omid.library.displayio.b.a.a();
    if (adSessionManager != null) {
      final Collection<com.iab.omid.library.displayio.adsession.a> adSessions = adSessionManager.c();
      // Used as a set keyed by reference, not equals(), so a root view shared by several sessions
      // is added only once.
      Map<View, View> bottomToTopRootViews = new IdentityHashMap<>(adSessions.size() * 2 + 3);
      for (com.iab.omid.library.displayio.adsession.a adSession : adSessions) {
        final View bottomView = adSession.d();
        if (bottomView != null && f.c(bottomView)) {
          final View topView = bottomView.getRootView();
          if (topView != null && !bottomToTopRootViews.containsKey(topView)) {
            bottomToTopRootViews.put(topView, topView);
            float currentViewZIndex = f.a(topView);
            // Get the current size of the array list and assume this will be the next index that
            // is added to it.
            int insertIndex = rootViews.size();
            // Move the insertion index back past every view with a greater z index
            for (; insertIndex > 0; insertIndex--) {
              // Get the view just before the insertion index
              View arrayListView = rootViews.get(insertIndex - 1);
              // If its z index is not greater than the one being added, stop here
              if (!(f.a(arrayListView) > currentViewZIndex)) {
                // Stopping on an equal value keeps the sort stable: a later root with the same f.a
                // goes after the earlier ones.
                break;
              }
            }
            // Add the view at the insertion index
            rootViews.add(insertIndex, topView);
          }
        }
      }
    }
    return rootViews;
  }

  @Override
  public JSONObject a(View view) {
    return com.iab.omid.library.displayio.d.b.a(0, 0, 0, 0);
  }

  @Override
  public void a(View rootView, JSONObject rootJsonObject, a.a_2 listener, boolean isParentViewHidden) {
    final ArrayList<View> rootViews = getRootViews();
    for (View view : rootViews) {
      listener.a(view, delegate, rootJsonObject);
    }
  }

}
