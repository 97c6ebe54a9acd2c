/*
 * One manifest feature: its title, icon, links, analytics name and the type that picks the screen
 * it opens. Every field may be absent.
 */
package com.norvario.core.models

import java.io.Serializable

data class FeatureObject(
    var title: String? = null,
    // name of a bundled menu icon
    var image: String? = null,
    var imageURL: String? = null,
    var analyticsName: String? = null,
    var url: String? = null,
    var submenuID: String? = null,
    var type: String? = null,
    var subtypes: List<String>? = null
) : Serializable
