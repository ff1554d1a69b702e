package app.ui;

/**
 * One message of the push list, as BaseWebView's PushListCallback fills it and sends it to the page.
 */
public final class PushItem {
    public String msgTag;
    public String date;
    public String title;
    public String content;
    public String opend;
    public String mode;
    public String imgCheck;
    public String imgUrl;
    public String labelCode;
    public String link;
}
