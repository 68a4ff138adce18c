/*
 * Turns the inherited builder into a JSON string and sends it, with the notification time, to the
 * a method of the state publisher of each ad session whose id is in sessionIds. doInBackground
 * feeds a(Object...), and onPostExecute casts that result to String and passes it to a(String).
 */
package com.iab.omid.library.displayio.walking.a;

import android.text.TextUtils;

import java.util.HashSet;

import org.json.JSONObject;

public class WalkingEventTask extends a {

  public WalkingEventTask(b.b_2 treeWalkerTimeLogger,
                          HashSet<String> sessionIds,
                          JSONObject rootObject,
                          long notificationTimeNanos) {
    super(treeWalkerTimeLogger, sessionIds, rootObject, notificationTimeNanos);
  }

  private void publishEvent(String jsonEventString) {
    final com.iab.omid.library.displayio.b.a adSessionManager = com.iab.omid.library.displayio.b.a.a();
    if (adSessionManager != null) {
      for (com.iab.omid.library.displayio.adsession.a adSession : adSessionManager.b()) {
        if (sessionIds.contains(adSession.getAdSessionId())) {
          adSession.getAdSessionStatePublisher().a(jsonEventString, notificationTimeNanos);
        }
      }
    }
  }

  protected String a(Object... params) {
    // Nothing to publish when the state has not changed since the last run
    if (com.iab.omid.library.displayio.d.b.b(builder, d.b())) {
      return null;
    }
    d.a(builder);
    return builder.toString();
  }

  @Override
  protected void a(String result) {
    // A null result from the early return also counts as empty here, so nothing is published while
    // super.a still runs.
    if (!TextUtils.isEmpty(result)) {
      publishEvent(result);
    }
    super.a(result);
  }

  @Override
  protected Object doInBackground(Object[] params) {
    return a(params);
  }

  @Override
  protected void onPostExecute(Object o) {
    a((String) o);
  }
}
