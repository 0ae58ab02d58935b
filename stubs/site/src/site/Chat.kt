// The site's stand-in (stubs/site): the Chat area's endpoints.
package site

fun chatRoutes(r: Router) {
}
