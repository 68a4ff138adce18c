/*
 * Works like the event task, but a(Object...) always returns the builder's string, and the result
 * goes to the b method of each matching session's publisher with no empty check. doInBackground
 * produces the string and onPostExecute passes it to a(String).
 */
package com.iab.omid.library.displayio.walking.a;

import java.util.HashSet;

import org.json.JSONObject;

public class WalkingStateTask extends a {

  public WalkingStateTask(b.b_2 treeWalkerTimeLogger,
                          HashSet<String> sessionIds,
                          JSONObject rootObject,
                          long notificationTimeNanos) {
    super(treeWalkerTimeLogger, sessionIds, rootObject, notificationTimeNanos);
  }

  private void publishState(String jsonStateString) {
    final com.iab.omid.library.displayio.b.a adSessionManager = com.iab.omid.library.displayio.b.a.a();
    if (adSessionManager != null) {
      for (com.iab.omid.library.displayio.adsession.a adSession : adSessionManager.b()) {
        // Sessions are matched by id against sessionIds; other sessions returned by the manager's
        // b() are left untouched.
        if (sessionIds.contains(adSession.getAdSessionId())) {
          adSession.getAdSessionStatePublisher().b(jsonStateString, notificationTimeNanos);
        }
      }
    }
  }

  protected String a(Object... params) {
    return builder.toString();
  }

  @Override
  protected void a(String result) {
    publishState(result);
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
