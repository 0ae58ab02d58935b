// The site's stand-in (stubs/site): the Player area's endpoints.
package site

fun playerRoutes(r: Router) {
}
