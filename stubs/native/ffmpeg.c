/*
 * Stand-in for the vendor's libffmpeg.so (not available): WebSocketUtil loads it before libMediaToolJNI,
 * which the vendor built against it. The app calls nothing in it directly.
 */
const char *ffmpeg_version_info(void) {
    return "carassist-stub";
}
