package com.velrotor.reader.model.content;

/**
 * The download urls of one issue that the authentication answer gave, with the access reason;
 * any url may be null when the answer had none.
 */
public class DownloadUrls {

    public final String teaserUrl;
    public final String vectorUrl;
    public final String backdropUrl;
    public final String backdropWebpUrl;
    public final String archiveUrl;
    public final String reason;

    /**
     * No value is checked. Each url and the reason are kept as given, null included.
     */
    public DownloadUrls(final String teaserUrl, final String vectorUrl, final String backdropUrl, final String backdropWebpUrl,
                        final String archiveUrl, final String reason) {
        this.teaserUrl = teaserUrl;
        this.vectorUrl = vectorUrl;
        this.backdropUrl = backdropUrl;
        this.backdropWebpUrl = backdropWebpUrl;
        this.archiveUrl = archiveUrl;
        this.reason = reason;
    }
}
