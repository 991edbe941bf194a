/*
 * Turns a post's media list into image-view sizes for its picture area, based on the chosen
 * thumbnail layout style and a base size. Each branch creates a fresh PictureAreaLayout and fills
 * one imageViewSpecs slot per picture, up to five. Most slots are baseSize square. The styles
 * differ in which slot, if any, is twice as wide, and in how a single picture is sized. Only the
 * TwitterOfficialAppNew style reads the media themselves, using the first entry's size to keep its
 * aspect ratio within limits.
 */
package com.fennoria.timeline_renderer_impl

import com.fennoria.domain.ThumbnailLayoutType
import com.fennoria.shared_api.RenderMediaEntity

object PictureAreaLayoutAdjustor {
    /**
     * The result depends only on the count of results, the style and baseSize. Apart from one
     * case, the media entries are not inspected.
     */
    fun adjust(
        results: List<RenderMediaEntity>,
        layoutType: ThumbnailLayoutType,
        baseSize: Int
    ): PictureAreaLayout {
        // An empty list returns an untouched layout before the style is looked at, so no slot is
        // filled.
        if (results.isEmpty()) {
            return PictureAreaLayout()
        } else {
            return when (layoutType) {
                // In this style every picture is a baseSize square, whatever the count.
                ThumbnailLayoutType.FennoRiaOriginal -> {
                    when (results.size) {
                        1 -> {
                            PictureAreaLayout().apply {
                                imageViewSpecs[0] = ImageViewSpec(baseSize, baseSize)
                            }
                        }
                        2 -> {
                            PictureAreaLayout().apply {
                                imageViewSpecs[0] = ImageViewSpec(baseSize, baseSize)
                                imageViewSpecs[1] = ImageViewSpec(baseSize, baseSize)
                            }
                        }
                        3 -> {
                            PictureAreaLayout().apply {
                                imageViewSpecs[0] = ImageViewSpec(baseSize, baseSize)
                                imageViewSpecs[1] = ImageViewSpec(baseSize, baseSize)
                                imageViewSpecs[2] = ImageViewSpec(baseSize, baseSize)
                            }
                        }
                        4 -> {
                            PictureAreaLayout().apply {
                                imageViewSpecs[0] = ImageViewSpec(baseSize, baseSize)
                                imageViewSpecs[1] = ImageViewSpec(baseSize, baseSize)
                                imageViewSpecs[2] = ImageViewSpec(baseSize, baseSize)
                                imageViewSpecs[3] = ImageViewSpec(baseSize, baseSize)
                            }
                        }
                        else -> {
                            // Counts above four all land here. Exactly five slots are filled, so a
                            // sixth or later entry gets no spec.
                            PictureAreaLayout().apply {
                                imageViewSpecs[0] = ImageViewSpec(baseSize, baseSize)
                                imageViewSpecs[1] = ImageViewSpec(baseSize, baseSize)
                                imageViewSpecs[2] = ImageViewSpec(baseSize, baseSize)
                                imageViewSpecs[3] = ImageViewSpec(baseSize, baseSize)
                                imageViewSpecs[4] = ImageViewSpec(baseSize, baseSize)
                            }
                        }
                    }
                }
                ThumbnailLayoutType.TwitterOfficialAppOld -> {
                    when (results.size) {
                        1 -> {
                            PictureAreaLayout().apply {
                                // A lone picture is twice as wide as it is tall, for example
                                // 200×100 when baseSize is 100.
                                imageViewSpecs[0] = ImageViewSpec(baseSize * 2, baseSize)
                            }
                        }
                        2 -> {
                            PictureAreaLayout().apply {
                                imageViewSpecs[0] = ImageViewSpec(baseSize, baseSize)
                                imageViewSpecs[1] = ImageViewSpec(baseSize, baseSize)
                            }
                        }
                        3 -> {
                            PictureAreaLayout().apply {
                                imageViewSpecs[0] = ImageViewSpec(baseSize, baseSize)
                                imageViewSpecs[1] = ImageViewSpec(baseSize, baseSize)
                                // The first two pictures stay square and the third is double
                                // width, giving two squares over one wide picture.
                                imageViewSpecs[2] = ImageViewSpec(baseSize * 2, baseSize)
                            }
                        }
                        4 -> {
                            PictureAreaLayout().apply {
                                imageViewSpecs[0] = ImageViewSpec(baseSize, baseSize)
                                imageViewSpecs[1] = ImageViewSpec(baseSize, baseSize)
                                imageViewSpecs[2] = ImageViewSpec(baseSize, baseSize)
                                imageViewSpecs[3] = ImageViewSpec(baseSize, baseSize)
                            }
                        }
                        else -> {
                            PictureAreaLayout().apply {
                                imageViewSpecs[0] = ImageViewSpec(baseSize, baseSize)
                                imageViewSpecs[1] = ImageViewSpec(baseSize, baseSize)
                                imageViewSpecs[2] = ImageViewSpec(baseSize, baseSize)
                                imageViewSpecs[3] = ImageViewSpec(baseSize, baseSize)
                                // Four squares followed by one double-width fifth slot. This is
                                // the same for any count of five or more.
                                imageViewSpecs[4] = ImageViewSpec(baseSize * 2, baseSize)
                            }
                        }
                    }
                }
                // This style matches TwitterOfficialAppOld for two or more pictures and differs
                // only for a single picture.
                ThumbnailLayoutType.TwitterOfficialAppNew -> {
                    when (results.size) {
                        1 -> {
                            PictureAreaLayout().apply {
                                // A single picture always spans twice baseSize. Only its height is
                                // derived below.
                                val singleImageLayoutWidth = baseSize * 2
                                val size = results[0].size

                                // With no known size there is no ratio, so the picture gets a
                                // double-width square.
                                if (size == null) {
                                    // 比率が割り出せなければ、特に変更なし
                                    imageViewSpecs[0] = ImageViewSpec(
                                        singleImageLayoutWidth,
                                        singleImageLayoutWidth
                                    )
                                } else {
                                    // 縦÷横
                                    val ratio = size.height.toDouble() / size.width.toDouble()
                                    // The height is clamped between half and four thirds of the
                                    // width. With baseSize 100 the width is 200. A 3000×1000
                                    // picture (ratio 0.33) gets height 100.
                                    if (ratio < 0.5) {
                                        imageViewSpecs[0] =
                                            ImageViewSpec(
                                                singleImageLayoutWidth,
                                                (singleImageLayoutWidth / 2.0).toInt()
                                            )
                                    } else if (1.3333333333333333 < ratio) {
                                        // A 900×1600 picture (ratio about 1.78) is capped at 200 /
                                        // 3.0 × 4 = 266.67, which truncates to 266.
                                        imageViewSpecs[0] =
                                            ImageViewSpec(
                                                singleImageLayoutWidth,
                                                (singleImageLayoutWidth / 3.0 * 4).toInt()
                                            )
                                    } else {
                                        // Ratios in the allowed range keep the picture's own
                                        // shape. A 1200×900 picture gives 200 / 1200 × 900 = 150.
                                        imageViewSpecs[0] =
                                            ImageViewSpec(
                                                singleImageLayoutWidth,
                                                (singleImageLayoutWidth / size.width.toDouble() * size.height).toInt()
                                            )
                                    }
                                }
                            }
                        }
                        // From two pictures up, the sizes are the same as in
                        // TwitterOfficialAppOld.
                        2 -> {
                            PictureAreaLayout().apply {
                                imageViewSpecs[0] = ImageViewSpec(baseSize, baseSize)
                                imageViewSpecs[1] = ImageViewSpec(baseSize, baseSize)
                            }
                        }
                        3 -> {
                            PictureAreaLayout().apply {
                                imageViewSpecs[0] = ImageViewSpec(baseSize, baseSize)
                                imageViewSpecs[1] = ImageViewSpec(baseSize, baseSize)
                                imageViewSpecs[2] = ImageViewSpec(baseSize * 2, baseSize)
                            }
                        }
                        4 -> {
                            PictureAreaLayout().apply {
                                imageViewSpecs[0] = ImageViewSpec(baseSize, baseSize)
                                imageViewSpecs[1] = ImageViewSpec(baseSize, baseSize)
                                imageViewSpecs[2] = ImageViewSpec(baseSize, baseSize)
                                imageViewSpecs[3] = ImageViewSpec(baseSize, baseSize)
                            }
                        }
                        else -> {
                            PictureAreaLayout().apply {
                                imageViewSpecs[0] = ImageViewSpec(baseSize, baseSize)
                                imageViewSpecs[1] = ImageViewSpec(baseSize, baseSize)
                                imageViewSpecs[2] = ImageViewSpec(baseSize, baseSize)
                                imageViewSpecs[3] = ImageViewSpec(baseSize, baseSize)
                                imageViewSpecs[4] = ImageViewSpec(baseSize * 2, baseSize)
                            }
                        }
                    }
                }
            }
        }
    }
}
