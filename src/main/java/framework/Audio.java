/*
 * Loads a sound by file name and returns a handle for playing it.
 */
package framework;

public interface Audio {
	Sound newSound(String fileName);
}
