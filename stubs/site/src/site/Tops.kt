// The site's stand-in (stubs/site): the Tops area's endpoints.
package site

fun topsRoutes(r: Router) {
}
