// Stand-in for the Egret game player's interface to the game script (the engine is not on a registry).
package org.egret.runtime.launcherInterface;

public interface INativePlayer {

    interface INativeInterface {
        void callback(String message);
    }
}
