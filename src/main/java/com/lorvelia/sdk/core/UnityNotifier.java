/*
 * Forwards SDK events to Unity by packing a method name and its arguments into an ArgsList,
 * turning it into a string and passing it to UnitySendMessage, which calls OnMessage on the named
 * game object. SetUnityNotifierName changes that object for every later message and ignores null
 * or empty names.
 */
package com.lorvelia.sdk.core;

import com.lorvelia.sdk.SdkInvoker;
import com.unity3d.player.UnityPlayer;

public class UnityNotifier {
    private static String GAME_MESSAGE_OBJECT = "UnityNofifier";
    private static UnityNotifier unityNotifier;
    private UnityNotifier() {
    }

    public static void SetUnityNotifierName(String notifierName) {
        if (null!=notifierName&&!"".equals(notifierName))
        GAME_MESSAGE_OBJECT = notifierName;
    }

    public static void SendMessage(String method, ArgsList pArgs) {
        try {
            ArgsList msg = new ArgsList();

            msg.put("method", method);

            if (pArgs == null) {
                // Null arguments still send the msgArgs key, with an empty string as its value.
                msg.put("msgArgs", "");
            } else {
                msg.put("msgArgs", pArgs.toString());
            }

            String outMsg = msg.toString();

            SdkInvoker.LogDebug("SendMessage:"+outMsg) ;

            UnityPlayer.UnitySendMessage(GAME_MESSAGE_OBJECT, "OnMessage", outMsg);
        } catch (Exception e) {
          SdkInvoker.LogError(e.toString());
        }
    }
}
