// The site's stand-in (stubs/site): the Author area's endpoints.
package site

fun authorRoutes(r: Router) {
}
