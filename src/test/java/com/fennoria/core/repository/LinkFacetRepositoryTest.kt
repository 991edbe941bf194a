/*
 * Feeds raw HTML to LinkFacetRepository.parseFacet and checks which tags become the link card's
 * title, description and thumbnail.
 */
package com.fennoria.core.repository

import jp.quasatro.util.MyLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LinkFacetRepositoryTest {

    private val repository = LinkFacetRepository(MyLogger(""))

    @Test
    fun theCardComesFromTheOpenGraphTags() {
        val facet = repository.parseFacet(
            "https://example.com/a/page.html",
            """<html><head><title>Plain</title>
              <meta content="Cats &amp; dogs" property="og:title">
              <meta property="og:description" content="About pets">
              <meta property="og:image" content="/img/card.png"></head></html>"""
        )
        // Open Graph tags win over the title element whatever their attribute order, the entity in
        // og:title is decoded, and the root-relative image path is resolved against the page URL.
        assertEquals(TPLinkFacet("https://example.com/a/page.html", "Cats & dogs", "About pets", "https://example.com/img/card.png"), facet)
    }

    @Test
    fun withoutOpenGraphTheTitleTagAndDescriptionAreUsed() {
        // Without Open Graph tags, the title element and the meta description are used.
        val facet = repository.parseFacet(
            "https://example.com/",
            """<title>Home</title><meta name="description" content="Welcome">"""
        )
        assertEquals("Home", facet.title)
        assertEquals("Welcome", facet.description)
        // With no og:image there is no thumbnail.
        assertNull(facet.thumbnail)
    }
}
