/*
 * The three outcomes of ImageDownloaderTask's background work, which onPostExecute acts on.
 */
package co.jalmevio.network;

enum ReturnValue {
    NO_UPDATE, UPDATED, ERROR
}
