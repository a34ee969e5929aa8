// Stand-in for the social-share library's SocialMedia enum (not served here; also imported as
// app.share.social.SocialMedia, which points here): the share targets and their app packages.
package share.social.media;

public enum SocialMedia {
    COMMON(""),
    GALLERY(""),
    FACEBOOK("com.facebook.katana"),
    INSTAGRAM("com.instagram.android");

    private final String pkg;

    SocialMedia(String pkg) {
        this.pkg = pkg;
    }

    public String getPkg() {
        return pkg;
    }
}
