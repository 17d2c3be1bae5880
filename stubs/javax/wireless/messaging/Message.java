/*
 * Stand-in for the Wireless Messaging API (JSR 120), which no registry serves: the game calls no
 * member of Message itself.
 */
package javax.wireless.messaging;

public interface Message
{
}
