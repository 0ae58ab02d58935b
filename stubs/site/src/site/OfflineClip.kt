// The site's stand-in (stubs/site): the OfflineClip area's endpoints.
package site

fun offlineClipRoutes(r: Router) {
}
