// The site's stand-in (stubs/site): the Song area's endpoints.
package site

fun songRoutes(r: Router) {
}
