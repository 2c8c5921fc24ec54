// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

public class BookEditPacket implements BedrockPacket {
    private Action action;
    private int inventorySlot;
    private int pageNumber;
    private int secondaryPageNumber;
    private String text;
    private String photoName;
    private String title;
    private String author;
    private String xuid;

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public int getInventorySlot() {
        return inventorySlot;
    }

    public void setInventorySlot(int inventorySlot) {
        this.inventorySlot = inventorySlot;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public int getSecondaryPageNumber() {
        return secondaryPageNumber;
    }

    public void setSecondaryPageNumber(int secondaryPageNumber) {
        this.secondaryPageNumber = secondaryPageNumber;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getPhotoName() {
        return photoName;
    }

    public void setPhotoName(String photoName) {
        this.photoName = photoName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getXuid() {
        return xuid;
    }

    public void setXuid(String xuid) {
        this.xuid = xuid;
    }

    public enum Action {
        REPLACE_PAGE, ADD_PAGE, DELETE_PAGE, SWAP_PAGES, SIGN_BOOK
    }

    @Override
    public String toString() {
        return "BookEditPacket(action=" + action + ", inventorySlot=" + inventorySlot
                + ", pageNumber=" + pageNumber + ", secondaryPageNumber=" + secondaryPageNumber
                + ", text=" + text + ", photoName=" + photoName + ", title=" + title + ", author=" + author
                + ", xuid=" + xuid + ")";
    }
}
