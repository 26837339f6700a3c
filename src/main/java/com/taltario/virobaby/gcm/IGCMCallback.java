/*
 * Callback contract for push messaging: delivers incoming message intents and reports registration
 * or unregistration with a device token.
 */
package com.taltario.virobaby.gcm;

import android.content.Context;
import android.content.Intent;

public abstract interface IGCMCallback
{
  public abstract void onMessage(Context context, Intent intent);
  public abstract void onRegistered(String deviceToken);
  public abstract void onUnregistered(String deviceToken);
}
