/*
 * Loads every texture and sound into Assets, and the local user into the store, during its first
 * update. It then replaces itself with the match list screen, so render never has anything to
 * draw.
 */
package game;

import com.pellania.elburro.MatchListScreen;

import framework.GameContext;
import framework.GameState;
import framework.Graphics;
import framework.Graphics.PixelFormat;

public class LoadingScreen extends GameState {

    public LoadingScreen(GameContext context) {
        super(context);
    }

    @Override
    public void update(float deltaTime) {
        Graphics g = context.getGraphics();
        // The background is a JPEG with no transparency, so it uses RGB565. Every other image uses
        // ARGB4444, which keeps an alpha channel.
        Assets.background = g.newPixmap("image/background.jpg", PixelFormat.RGB565);
        Assets.logo = g.newPixmap("image/logo.png", PixelFormat.ARGB4444);
        Assets.buttons = g.newPixmap("image/buttons.png", PixelFormat.ARGB4444);
        Assets.arrows= g.newPixmap("image/arrows.png", PixelFormat.ARGB4444);
        Assets.matchesBackground = g.newPixmap("image/bgmatches.png", PixelFormat.ARGB4444);
        Assets.buttonsBackground = g.newPixmap("image/bgbutt.png", PixelFormat.ARGB4444);
        Assets.opponentImage = g.newPixmap("image/opponent.png", PixelFormat.ARGB4444);
        Assets.backCard = g.newPixmap("image/back_card.png", PixelFormat.ARGB4444);
        Assets.cards= g.newPixmap("image/cards.png", PixelFormat.ARGB4444);
        Assets.winnerImage = g.newPixmap("image/winner.png", PixelFormat.ARGB4444);
        Assets.crossImage= g.newPixmap("image/cross.png", PixelFormat.ARGB4444);
        Assets.bellImage= g.newPixmap("image/bell.png", PixelFormat.ARGB4444);
        Assets.leftPlayer = g.newPixmap("image/lplayer.png", PixelFormat.ARGB4444);
        Assets.rightPlayer= g.newPixmap("image/rplayer.png", PixelFormat.ARGB4444);

        Assets.clickSound = context.getAudio().newSound("audio/click.mp3");
        Assets.unclickSound= context.getAudio().newSound("audio/unclick.mp3");
        Assets.removeSound= context.getAudio().newSound("audio/remove.mp3");
        Assets.turnSound= context.getAudio().newSound("audio/turn.mp3");
        Assets.championSound= context.getAudio().newSound("audio/champion.mp3");
        Assets.loserSound= context.getAudio().newSound("audio/loser.mp3");

        // Runs before the match list screen is built, so the store's local id and name are already
        // filled when that screen starts.
        context.getStore().loadLocalUser(context);

        //pasar a la siguiente pantalla
        context.setScreen(new MatchListScreen(context));
    }

    @Override
    public void render(float deltaTime) {
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void dispose() {

    }

    @Override
    public boolean handleBack() {
        // Every back press is reported as handled while this screen is current.
        return true;
    }
}
