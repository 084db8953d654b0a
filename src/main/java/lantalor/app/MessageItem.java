/*
 * One chat message: its text and whether the user sent it.
 */
package lantalor.app;

public class MessageItem {
    public String text;
    public boolean isUser;

    public MessageItem(String text, boolean isUser) {
        this.text = text;
        this.isUser = isUser;
    }
}
