// The site's stand-in (stubs/site): the Settings area's endpoints.
package site

fun settingsRoutes(r: Router) {
}
