package app.game;

/**
 * Push messages handed from GcmServiceConnector to the running game; "" means none pending.
 */
public class Messages {
	public String choiceUpdate = "";
	public String handUpdate = "";
	public String turnUpdate = "";
}
