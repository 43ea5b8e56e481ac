// Stand-in for the media server SDK's API models, which cannot be had here: only the members that the app
// calls, with the server's JSON names.
package org.daldano.sdk.model.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BaseItemDto(
	@SerialName("Id") val id: String,
	@SerialName("Name") val name: String? = null,
	@SerialName("Type") val type: BaseItemKind,
	@SerialName("MediaSources") val mediaSources: List<MediaSourceInfo>? = null,
)

@Serializable
data class MediaSourceInfo(@SerialName("Container") val container: String? = null)

@Serializable
enum class BaseItemKind {
	@SerialName("Movie") MOVIE,
	@SerialName("Episode") EPISODE,
	@SerialName("Series") SERIES,
}

data class UserDto(val policy: UserPolicy?)

data class UserPolicy(val enableContentDownloading: Boolean)
