// The site's stand-in (stubs/site): the Community area's endpoints.
package site

fun communityRoutes(r: Router) {
}
