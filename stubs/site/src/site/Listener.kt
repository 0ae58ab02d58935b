// The site's stand-in (stubs/site): the Listener area's endpoints.
package site

fun listenerRoutes(r: Router) {
}
