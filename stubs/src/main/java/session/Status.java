// Stand-in for the consent SDK's status/error value: the app reads nothing of it.
package session;

public class Status {
}
