// Stand-in for the game kit SDK (sign-in, store, ads, tracking, share, pages; no network), see README.md.
package com.natasky.gamekit.entities;

public class ShareContent {
    private final SocialPlatform platform;
    private String text;
    private String imagePath;
    private String url;

    public ShareContent(SocialPlatform platform) {
        this.platform = platform;
    }

    public SocialPlatform getPlatform() {
        return platform;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
