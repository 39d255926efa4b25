// Stand-in for the Egret native runtime's org.egret.runtime.launcherInterface.INativePlayer
// (Egret Native engine): only the nested interface through which the game calls the app.
package org.egret.runtime.launcherInterface;

public interface INativePlayer {

    /**
     * A named interface the game calls with a message (egret.ExternalInterface.call).
     */
    interface INativeInterface {
        void callback(String message);
    }
}
