/*
 * Sends a DELETE request for the current user's avatar to the server.
 */
package ru.dravitix.app.ui

import ru.dravitix.app.net.Api

suspend fun deleteAvatar() { Api.call("/api/me/avatar", "DELETE") }
