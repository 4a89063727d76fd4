/*
 * Sends app, catalog, article, ad, RSS, section, zoom and account events to every registered
 * AbstractTracker, with each event except stopTrackers handled in its own AsyncTask so tracker
 * calls run off the calling thread. A single lazily created instance holds the tracker list and
 * four start times in milliseconds. The app, catalog, article and RSS start methods record a time
 * only when their field is 0. The matching end method reports whole elapsed seconds and resets the
 * field to 0. These paired tasks use AsyncTask's serial executor so a start and its end run in the
 * order submitted, while one-off events use the thread pool and may run in any order relative to
 * each other.
 */
package com.velrotor.reader.utilities;

import android.os.AsyncTask;

import com.velrotor.reader.model.content.Ad;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Enrichment;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.Section;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TrackingUtilities {

	/**
	 * Tag passed along with the debug messages written by the two download events.
	 */
	private final String logTag = TrackingUtilities.class.getSimpleName();

	/**
	 * Shared instance, created on the first getInstance call and reused afterwards.
	 */
	private static TrackingUtilities instance;
	/**
	 * Registered trackers in the order they were added; addTracker keeps out null and duplicates,
	 * and every event task loops over this same list.
	 */
	private List<AbstractTracker> trackers;
	/**
	 * Wall-clock time in milliseconds when the current catalog opened, or 0 when no catalog is
	 * being timed; doTrackCatalogOpened sets it and doTrackCatalogEnd clears it.
	 */
	private long catalogStartTime;
	/**
	 * Same scheme for articles: set by doTrackArticleOpened, reported and cleared by
	 * doTrackArticleEnd.
	 */
	private long articleStartTime;
	/**
	 * Set by app start (doTrackStart) and read by trackAppEnd, not by the section-opened
	 * event.
	 */
	private long appStartTime;

	/**
	 * Same scheme for RSS items: set by doTrackRSSStart, reported and cleared by doTrackRSSEnd.
	 */
	private long rssStartTime;

	/**
	 * Every start time begins at 0, so the first start call of each kind after construction is
	 * recorded.
	 */
	private TrackingUtilities() {
		trackers = new ArrayList<>();
		catalogStartTime = 0;
		articleStartTime = 0;
		appStartTime = 0;
		rssStartTime = 0;
	}

	/**
	 * Creates the instance on first use; later calls return the same object, so trackers added
	 * once receive events from every caller.
	 */
	public static TrackingUtilities getInstance() {
		if (instance == null) {
			instance = new TrackingUtilities();
		}
		return instance;
	}

	/**
	 * Ignores null and any tracker already present by equals, so adding the same tracker twice
	 * does not make it receive each event twice.
	 */
	public void addTracker(AbstractTracker tracker) {
		if (tracker != null && !trackers.contains(tracker)) {
			trackers.add(tracker);
		}
	}

	/**
	 * Runs the task on AsyncTask's shared thread pool, so events sent this way can run in parallel
	 * and finish in any order. The empty Void array fills doInBackground's varargs, and the raw
	 * AsyncTask parameter is why the unchecked warning is suppressed.
	 */
	@SuppressWarnings("unchecked")
	private void startNewBackgroundTask(final AsyncTask newTask) {
		newTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	/**
	 * Runs the task on AsyncTask's serial executor in submission order, so a start submitted
	 * before an end is processed first and the check-then-write of a start time is never
	 * interleaved with another serial task.
	 */
	@SuppressWarnings("unchecked")
	private void startNewSerialBackgroundTask(final AsyncTask newTask) {
		// Tasks that read or reset the start times run one at a time.
		newTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
	}

	public void trackScreen(String screenName) {
		doTrackScreen(screenName);
	}

	public void trackFlags(boolean internetAvailable, boolean wifiAvailable) {
		doTrackFlags(internetAvailable, wifiAvailable);
	}

	/**
	 * Trackers hear about the start only when appStartTime is 0, that is, the first time after
	 * construction or after trackAppEnd has reported; repeated calls in between send nothing.
	 */
	public void trackAppStart(boolean firstTime, AbstractTracker.StartingMethods startingMethod, boolean firstTimeForVersion) {
		doTrackStart(firstTime, startingMethod, firstTimeForVersion);
	}

	public void trackOrientation(boolean landscape) {
		doTrackOrientation(landscape);
	}

	/**
	 * Reports seconds since the recorded app start and then clears it; if no start was recorded,
	 * trackers receive nothing.
	 */
	public void trackAppEnd() {
		doTrackAppEnd();
	}

	/**
	 * Sends trackStop without touching appStartTime, so a pause does not end or reset the app
	 * timing.
	 */
	public void trackPause() {
		doTrackPause();
	}

	/**
	 * Unlike the other methods, this calls each tracker's trackSession directly on the calling
	 * thread, so it can reach trackers before events that are still queued in background tasks.
	 */
	public void stopTrackers() {

		for (AbstractTracker tracker : getTrackers()) {
			tracker.trackSession();
		}
	}

	/**
	 * Begins RSS timing; a second call before trackRssEnd is ignored and keeps the first start
	 * time.
	 */
	public void trackRssStart(final FullRSS rss) {
		doTrackRSSStart(rss);
	}

	/**
	 * Reports whole seconds since trackRssStart; without a recorded start nothing is sent.
	 */
	public void trackRssEnd(final FullRSS rss) {
		doTrackRSSEnd(rss);
	}

	/**
	 * Section opening is not timed here, and section and page durations come from the caller
	 * through trackSectionTime and trackSectionPageTime.
	 */
	public void trackSection(final Catalog catalog, final Section section) {
		doTrackSectionOpened(catalog, section);
	}

	public void trackSectionTime(final Catalog catalog, final Section section, final long viewTime) {
		doTrackSectionTime(catalog, section, viewTime);
	}

	public void trackSectionPage(final Catalog catalog, final Section section, final int page) {
		doTrackSectionPage(catalog, section, page);
	}

	public void trackSectionPageTime(final Catalog catalog, final Section section, final int page, final long viewTime) {
		doTrackSectionPageTime(catalog, section, page, viewTime);
	}

	/**
	 * Begins catalog timing only if no catalog is currently timed; otherwise neither the time nor
	 * trackers change.
	 */
	public void trackCatalogStart(final Catalog catalog) {
		doTrackCatalogOpened(catalog);
	}

	/**
	 * Sends the catalog's open duration through tracker.trackCatalogLoadTime and clears the start
	 * time.
	 */
	public void trackCatalogEnd(final Catalog catalog) {
		doTrackCatalogEnd(catalog);
	}

	public void trackCatalogFlag(final Catalog catalog, boolean automatic) {
		doTrackCatalogFlag(catalog, automatic);
	}

	/**
	 * The last argument is forwarded as the resultCount parameter of doTrackCatalogAction.
	 */
	public void trackCatalogAction(final Catalog catalog, final String query, final AbstractTracker.Action action, final int resultCount) {
		doTrackCatalogAction(catalog, query, action, resultCount);

	}

	/**
	 * The automatic flag is forwarded to trackCatalogFlag, while trackCatalogFlag here goes to
	 * trackCatalogState.
	 */
	public void trackDownload(final Catalog catalog, final String authenticationType, final boolean automatic) {
		doTrackDownload(catalog, authenticationType, automatic);
	}

	public void trackDownloadCompleted(final Catalog catalog, final long downloadTime, final boolean incomplete, final long sizeInBytes) {
		doTrackDownloadCompleted(catalog, downloadTime, incomplete, sizeInBytes);
	}

	public void trackZoom(final Catalog catalog, final boolean onSpread, final int pageNumber, final int boundingBoxLeft, final int boundingBoxTop, final int boundingBoxRight, final int boundingBoxBottom, final int zoomCenterX,
	                      final int zoomCenterY, final int zoomFactor, final AbstractTracker.ZoomMethod method) {
		doTrackZoom(catalog, onSpread, pageNumber, boundingBoxLeft, boundingBoxTop, boundingBoxRight, boundingBoxBottom, zoomCenterX, zoomCenterY, zoomFactor, method);
	}

	/**
	 * Begins article timing only when no article is currently timed, so opening a second article
	 * before ending the first keeps the first start time.
	 */
	public void trackArticleStart(final Catalog catalog, final Article article) {
		doTrackArticleOpened(catalog, article);
	}

	/**
	 * Reports article view time through tracker.trackArticleViewTime, computed from the time
	 * recorded by trackArticleStart.
	 */
	public void trackArticleEnd(final Catalog catalog, final Article article) {
		doTrackArticleEnd(catalog, article);
	}

	/**
	 * Forwards the caller's time value unchanged to tracker.trackArticleEnd; no start time is read
	 * or cleared.
	 */
	public void trackArticleEvent(final Catalog catalog, final Article article, long time) {
		doTrackArticleEvent(catalog, article, time);
	}

	public void trackAdView(final Catalog catalog, final Ad ad, final Article article, final int screenId) {
		doTrackAdView(catalog, ad, article, screenId);
	}

	public void trackAdTime(final Catalog catalog, final Ad ad, final Article article, final long viewTime) {
		doTrackAdTime(catalog, ad, article, viewTime);

	}

	public void trackAdClosed(final Catalog catalog, final Ad ad, final Article article, final long duration) {
		doTrackAdClosed(catalog, ad, article, duration);
	}

	public void trackArticleShared(final Catalog catalog, final Article article, final FullRSS rssItem, final AbstractTracker.Type shareType, final AbstractTracker.SharingTarget sharingTarget) {
		doTrackArticleShared(catalog, article, rssItem, shareType, sharingTarget);
	}

	/**
	 * This is just to indicate what action the user did.
	 */
	public void trackArticleAction(final Catalog catalog, final Article article, final AbstractTracker.Type action, final String actionName) {
		doTrackArticleAction(catalog, article, action, actionName);
	}

	/**
	 * Tracks the result of an action in an article.
	 */
	public void trackArticleActionResult(final Catalog catalog, final Article article, final AbstractTracker.Type actionStatus, final String actionName) {
		doTrackArticleActionResult(catalog, article, actionStatus, actionName);
	}

	public void trackEnrichment(final Catalog catalog, final Enrichment enrichment) {
		doTrackEnrichment(catalog, enrichment);
	}

	public void trackEnrichmentEnd(final Catalog catalog, final Enrichment enrichment) {
		doTrackEnrichmentEnd(catalog, enrichment);
	}

	public void trackLogin(final Provisional provisional, final AbstractTracker.LoginMethod loginMethod, final boolean success) {
		doTrackLogin(provisional, loginMethod, success);
	}

	public void trackProvisional(final Provisional provisional, final String productId, final boolean success) {
		doTrackProvisional(provisional, productId, success);
	}

	/**
	 * Reports whether the user is logged in now.
	 */
	public void updateUserStatus() {
		// User.isLoggedIn() runs now on the caller's thread, and only the resulting boolean is
		// handed to the background task.
		doTrackUserStatus(User.isLoggedIn());
	}

	/**
	 * Returns the instance's own list rather than a copy, so anything added through it also
	 * reaches later tasks. Because tasks call this when they run, a tracker added after an event
	 * was submitted but before it ran still receives that event.
	 */
	public List<AbstractTracker> getTrackers() {
		if (trackers == null) {
			throw new UnsupportedOperationException("Trying to access an analytics tracker which hasn't been setup");
		}
		return trackers;
	}

	private void doTrackArticleOpened(final Catalog catalog, final Article article) {
		startNewSerialBackgroundTask(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(final Void... params) {
				// Zero means no article is being timed, so this is the only case that records a
				// start and notifies trackers.
				if (articleStartTime == 0) {
					articleStartTime = Calendar.getInstance().getTime().getTime();

					for (AbstractTracker tracker : getTrackers()) {
						tracker.trackArticleOpened(catalog, article);
					}
				}
				return null;
			}
		});
	}

	private void doTrackArticleAction(final Catalog catalog, final Article article, final AbstractTracker.Type type, final String actionName) {
		startNewBackgroundTask(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(final Void... params) {
				for (AbstractTracker tracker : getTrackers()) {
					tracker.trackArticleAction(catalog, article, type, actionName);
				}
				return null;
			}
		});
	}

	private void doTrackArticleActionResult(final Catalog catalog, final Article article, final AbstractTracker.Type type, final String actionName) {
		startNewBackgroundTask(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(final Void... params) {
				for (AbstractTracker tracker : getTrackers()) {
					tracker.trackArticleActionEnd(catalog, article, type, actionName);
				}
				return null;
			}
		});

	}

	private void doTrackArticleEnd(final Catalog catalog, final Article article) {
		startNewSerialBackgroundTask(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(final Void... params) {
				// A start time of 0 means trackArticleStart was not seen or the article was
				// already ended, and then nothing is reported.
				if (articleStartTime > 0) {
					for (AbstractTracker tracker : getTrackers()) {
						// Elapsed time is recomputed for each tracker, so a later tracker can get
						// one second more if a second boundary passes during the loop.
						tracker.trackArticleViewTime(catalog, article, (Calendar.getInstance().getTime().getTime() - articleStartTime) / 1000);
					}
					// Clearing the time lets the next trackArticleStart record a fresh start and
					// makes a repeated end call do nothing.
					articleStartTime = 0;
				}
				return null;
			}
		});
	}

	private void doTrackArticleEvent(final Catalog catalog, final Article article, final long timeInSecondsActually) {
		startNewBackgroundTask(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(final Void... params) {
				for (AbstractTracker tracker : getTrackers()) {
					// Calls trackArticleEnd on trackers, while the public trackArticleEnd leads to
					// trackArticleViewTime instead.
					tracker.trackArticleEnd(catalog, article, timeInSecondsActually);
				}
				return null;
			}
		});

	}

	private void doTrackArticleShared(final Catalog catalog, final Article article, final FullRSS rssItem, final AbstractTracker.Type shareType, final AbstractTracker.SharingTarget sharingTarget) {
		startNewBackgroundTask(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(final Void... params) {
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackArticleShared(catalog, article, rssItem, shareType, sharingTarget);
                }
				return null;
			}
		});
	}

	private void doTrackAdView(final Catalog catalog, final Ad ad, final Article article, final int screenId) {
		startNewBackgroundTask(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(final Void... params) {
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackAdInArticle(catalog, ad, article, screenId);
                }
				return null;
			}
		});

	}

	private void doTrackAdTime(final Catalog catalog, final Ad ad, final Article article, final long viewTime) {
		startNewBackgroundTask(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(final Void... params) {
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackAdDuration(catalog, ad, article, viewTime);
                }
				return null;
			}
		});
	}

	private void doTrackAdClosed(final Catalog catalog, final Ad ad, final Article article, final long duration) {
		startNewBackgroundTask(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(final Void... params) {
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackAdClose(catalog, ad, article, duration);
                }
				return null;
			}
		});
	}

	private void doTrackDownloadCompleted(final Catalog catalog, final long downloadTime, final boolean incomplete, final long sizeInBytes) {
		startNewBackgroundTask(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(final Void... params) {
				L.debug(logTag, "trackDownloadCompleted incomplete=" + incomplete);
                for (AbstractTracker tracker : getTrackers()) {
                    // Download time and size are passed through unchanged; nothing here measures
                    // them.
                    tracker.trackCatalogDownload(catalog, downloadTime, incomplete, sizeInBytes);
                }
				return null;
			}
		});
	}

	private void doTrackCatalogOpened(final Catalog catalog) {
		startNewSerialBackgroundTask(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(final Void... params) {
				// Only the first open after a reset is recorded and reported; later opens before
				// doTrackCatalogEnd are dropped.
				if (catalogStartTime == 0) {
					catalogStartTime = Calendar.getInstance().getTime().getTime();
					for (AbstractTracker tracker : getTrackers()) {
						tracker.trackCatalogOpened(catalog);
					}
				}
				return null;
			}
		});
	}

    private void doTrackCatalogEnd(final Catalog catalog) {
        startNewSerialBackgroundTask(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void... params) {
                if (catalogStartTime > 0) {
                    // Example: opened at 1,000,000 ms and ended at 1,065,900 ms gives 65,900 /
                    // 1000 = 65 seconds, because long division drops the remainder.
                    final long timeInSecondsActually = (Calendar.getInstance().getTime().getTime() - catalogStartTime) / 1000;
                    for (AbstractTracker tracker : getTrackers()) {
                        tracker.trackCatalogLoadTime(catalog, timeInSecondsActually);
                    }
                    // Reset after reporting so the next catalog open starts a new measurement.
                    catalogStartTime = 0;
                }
                return null;
            }
        });
    }

	private void doTrackDownload(final Catalog catalog, final String authenticationType, final boolean automatic) {
		startNewBackgroundTask(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(final Void... params) {
				L.debug(logTag, "trackDownload");
                for (AbstractTracker tracker : getTrackers()) {
                    // The authentication type and automatic flag reach tracker.trackCatalogFlag,
                    // which is a different tracker method from the one the public trackCatalogFlag
                    // leads to.
                    tracker.trackCatalogFlag(catalog, authenticationType, automatic);
                }
				return null;
			}
		});
	}

	private void doTrackCatalogFlag(final Catalog catalog, final boolean automatic) {
		startNewBackgroundTask(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(final Void... params) {
                for (AbstractTracker tracker : getTrackers()) {
                    // The public trackCatalogFlag arrives here and calls trackCatalogState on each
                    // tracker.
                    tracker.trackCatalogState(catalog, automatic);
                }
				return null;
			}
		});

	}

	private void doTrackCatalogAction(final Catalog catalog, final String query, final AbstractTracker.Action type, final int resultCount) {
		startNewBackgroundTask(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(final Void... params) {
				for (AbstractTracker tracker : getTrackers()) {
					tracker.trackAction(catalog, query, type, resultCount);
				}
				return null;
			}
		});
	}

	private void doTrackZoom(final Catalog catalog, final boolean onSpread, final int pageNumber, final int boundingBoxLeft, final int boundingBoxTop, final int boundingBoxRight, final int boundingBoxBottom, final int zoomCenterX,
	                         final int zoomCenterY, final int zoomFactor, final AbstractTracker.ZoomMethod method) {
		startNewBackgroundTask(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(final Void... params) {
				for (AbstractTracker tracker : getTrackers()) {
					// All eleven zoom values are forwarded in the same order without checks or
					// conversion.
					tracker.trackZoom(catalog, onSpread, pageNumber, boundingBoxLeft, boundingBoxTop, boundingBoxRight, boundingBoxBottom, zoomCenterX, zoomCenterY, zoomFactor, method);
				}
				return null;
			}
		});
	}

	private void doTrackRSSStart(final FullRSS rss) {
		startNewSerialBackgroundTask(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(final Void... params) {
				// The same zero test as the catalog and article starts: a second RSS start before
				// the end is ignored.
				if (rssStartTime == 0) {
					rssStartTime = Calendar.getInstance().getTime().getTime();

					for (AbstractTracker tracker : getTrackers()) {
						tracker.trackRssOpened(rss);
					}
				}
				return null;
			}
		});
	}

	private void doTrackRSSEnd(final FullRSS rss) {
		startNewSerialBackgroundTask(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(final Void... params) {
				if (rssStartTime > 0) {
					for (AbstractTracker tracker : getTrackers()) {
						// Seconds come from the millisecond difference divided by 1000, so
						// durations under one second are reported as 0.
						tracker.trackRssTime(rss, (Calendar.getInstance().getTime().getTime() - rssStartTime) / 1000);
					}
					rssStartTime = 0;
				}
				return null;
			}
		});
	}

	private void doTrackSectionOpened(final Catalog catalog, final Section section) {
        // Runs on the thread pool because it has no start time to read or reset.
        startNewBackgroundTask(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void... params) {
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackSectionOpened(catalog, section);
                }
                return null;
            }
        });
	}

	private void doTrackSectionTime(final Catalog catalog, final Section section, final long seconds) {
        startNewBackgroundTask(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void... params) {
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackSectionTime(catalog, section, seconds);
                }
                return null;
            }
        });
	}

	private void doTrackSectionPage(final Catalog catalog, final Section section, final int page) {
        startNewBackgroundTask(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void... params) {
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackSectionPage(catalog, section, page);
                }
                return null;
            }
        });
	}

	private void doTrackSectionPageTime(final Catalog catalog, final Section section, final int page, final long seconds) {
		startNewBackgroundTask(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(final Void... params) {
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackSectionPageTime(catalog, section, page, seconds);
                }
				return null;
			}
		});
	}

	private void doTrackEnrichment(final Catalog catalog, final Enrichment enrichment) {
		startNewBackgroundTask(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(final Void... params) {
				for (AbstractTracker tracker : getTrackers()) {
					tracker.trackEnrichmentOpened(catalog, enrichment);
				}
				return null;
			}
		});
	}

	private void doTrackEnrichmentEnd(final Catalog catalog, final Enrichment enrichment) {
		startNewBackgroundTask(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(final Void... params) {
				for (AbstractTracker tracker : getTrackers()) {
					tracker.trackEnrichmentClosed(catalog, enrichment);
				}
				return null;
			}
		});

	}

    private void doTrackPause() {
        startNewBackgroundTask(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void... params) {
                for (AbstractTracker tracker : getTrackers()) {
                    // Uses the parallel executor, so this stop can reach trackers before or after
                    // other pending pool events.
                    tracker.trackStop();
                }
                return null;
            }
        });
    }

    private void doTrackAppEnd() {
        startNewSerialBackgroundTask(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void... params) {
                // Runs on the serial executor after any doTrackStart submitted earlier, so an app
                // start and end from the same caller are seen in order.
                if (appStartTime > 0) {
                    for (AbstractTracker tracker : getTrackers()) {
                        // Reported through trackLoadTime as whole seconds since the first start
                        // call.
                        tracker.trackLoadTime((Calendar.getInstance().getTime().getTime() - appStartTime) / 1000);
                    }
                    appStartTime = 0;
                }
                return null;
            }
        });
    }

	private void doTrackScreen(final String screenName) {
		startNewBackgroundTask(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(final Void... params) {
				for (AbstractTracker tracker : getTrackers()) {
					tracker.trackScreen(screenName);
				}
				return null;
			}
		});
	}

	private void doTrackLogin(final Provisional provisional, final AbstractTracker.LoginMethod method, final boolean success) {
		startNewBackgroundTask(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(final Void... params) {
				for (AbstractTracker tracker : getTrackers()) {
					tracker.trackLogin(provisional, method, success);
				}
				return null;
			}
		});
	}

	private void doTrackProvisional(final Provisional provisional, final String productId, final boolean success) {
		startNewBackgroundTask(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(final Void... params) {
				for (AbstractTracker tracker : getTrackers()) {
					tracker.trackProvisional(provisional, productId, success);
				}
				return null;
			}
		});
	}

	private void doTrackUserStatus(final boolean loggedIn) {
		startNewBackgroundTask(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(final Void... params) {
				for (AbstractTracker tracker : getTrackers()) {
					tracker.trackUserStatus(loggedIn);
				}
				return null;
			}
		});
	}

	private void doTrackFlags(final boolean internetAvailable, final boolean wifiAvailable) {
		startNewBackgroundTask(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(final Void... params) {
				for (AbstractTracker tracker : getTrackers()) {
					tracker.trackFlag(internetAvailable, wifiAvailable);
				}
				return null;
			}
		});
	}

	private void doTrackStart(final boolean firstTime, final AbstractTracker.StartingMethods startingMethod, final boolean firstTimeForVersion) {
		startNewSerialBackgroundTask(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(final Void... params) {
				// Only the first start after construction or after an app end sets the time and
				// reaches trackers.
				if (appStartTime == 0) {
					appStartTime = Calendar.getInstance().getTime().getTime();
					for (AbstractTracker tracker : getTrackers()) {
						tracker.trackStart(firstTime, startingMethod, firstTimeForVersion);
					}
				}
				return null;
			}
		});
	}

	private void doTrackOrientation(final boolean landscape) {
		startNewBackgroundTask(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(final Void... params) {
				for (AbstractTracker tracker : getTrackers()) {
					// The landscape flag is forwarded as it stands.
					tracker.trackOrientation(landscape);
				}
				return null;
			}
		});
	}
}
