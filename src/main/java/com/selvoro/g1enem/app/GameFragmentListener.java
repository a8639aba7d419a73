/*
 * Callbacks a game fragment needs from its host activity: navigation, restart, current game info,
 * an ad, background color and sound.
 */
package com.selvoro.g1enem.app;

import com.google.android.gms.ads.formats.NativeCustomTemplateAd;

public interface GameFragmentListener
{
    public void goBack();
    public void goNext();
    public void restart();

    public GameInfo getGameInfo( );
    public NativeCustomTemplateAd getAd( );
    public void changeFragmentBackgroundColor( int backgroundColor );
    public void playSound( int soundResourceId );
}
