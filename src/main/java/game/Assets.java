/*
 * Holds the shared textures and sounds as static fields. They stay null until LoadingScreen.update
 * fills them, and screens then draw and play them directly.
 */
package game;

import framework.Sound;
import framework.Texture;

/**
 * Abstract and with only static members, so it is used without ever being instantiated.
 */
public abstract class Assets {
    public static Texture background;
    public static Texture logo;
    public static Texture matchesBackground;
    public static Texture opponentImage;
    public static Texture backCard;
    public static Texture cards;
    public static Texture buttons;
    public static Texture buttonsBackground;
    public static Texture arrows;
    public static Texture winnerImage;
    public static Texture crossImage;
    public static Texture bellImage;
    public static Texture leftPlayer;
    public static Texture rightPlayer;
    public static Sound clickSound;
    public static Sound unclickSound;
    public static Sound removeSound;
    public static Sound turnSound;
    public static Sound loserSound;
    public static Sound championSound;
}
