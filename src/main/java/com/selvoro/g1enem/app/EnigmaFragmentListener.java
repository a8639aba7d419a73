/*
 * Callbacks the fragments require from their host activity, which they cast to this type in
 * onAttach.
 */
package com.selvoro.g1enem.app;

public interface EnigmaFragmentListener {
    public void playSound(int resId);
    public void restart();
    public GameInfo getGameInfo();
    public void goNext();
    public int getState();
    public void changeFragmentBackgroundColor(int color);
}
