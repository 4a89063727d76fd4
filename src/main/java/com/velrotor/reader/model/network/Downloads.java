package com.velrotor.reader.model.network;

/**
 * The download status codes, as in the platform's download provider (Downloads.Impl): 190 pending, 192 running,
 * 193 paused, 194 waiting to retry, 195/196 waiting for a network, 198 no space, 199 no storage, 2xx success,
 * 4xx/5xx errors.
 */
public final class Downloads {

    private Downloads() {
    }

    public static final class Impl {

        private Impl() {
        }

        /**
         * @return true for a download that has ended, with success (2xx) or an error (4xx, 5xx)
         */
        public static boolean isStatusCompleted(final int status) {
            // Both ends are half-open: 199 (no storage) and 194 (waiting to retry) are not
            // completed, while 200, 404 and 599 are.
            return (status >= 200 && status < 300) || (status >= 400 && status < 600);
        }
    }
}
