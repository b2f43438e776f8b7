/*
 * A loaded sound, played at the volume passed to each call.
 */
package framework;

public interface Sound {
	void play(float volume);
}
