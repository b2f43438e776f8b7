package framework;

/**
 * One screen of the game. The activity runs update then render once a frame.
 */
public abstract class GameState {
	protected final GameContext context;
	public int state = 0;

	public GameState(GameContext context) {
		this.context = context;
	}

	public abstract void update(float deltaTime);

	public abstract void render(float deltaTime);

	public abstract void pause();

	public abstract void resume();

	public abstract void dispose();

	public abstract boolean handleBack();
}
