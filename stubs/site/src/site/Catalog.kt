// The site's stand-in (stubs/site): the Catalog area's endpoints.
package site

fun catalogRoutes(r: Router) {
}
