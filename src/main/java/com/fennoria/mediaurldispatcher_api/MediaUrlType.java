package com.fennoria.mediaurldispatcher_api;

/**
 * メディアタイプ種類
 */
public enum MediaUrlType {
    /**
     * 外部ブラウザで再生
     */
    EX_BROWSER,
    /**
     * 内部ブラウザで再生
     */
    MOVIE_INTERNAL_BROWSER,
    /**
     * 内蔵動画プレイヤーで再生
     */
    MOVIE_INTERNAL_PLAYER,
    /**
     * 画像イメージ
     */
    IMAGE,
    /**
     * Gif画像(直リンク)
     */
    GIF,
    /**
     * APNG画像(直リンク)
     */
    APNG,
    /**
     * 画像でGifの場合. 動画として再生する
     */
    OFFICIAL_OLD_GIF,
    /**
     * Gif or 動画の場合. 動画として再生する
     */
    ANIMATED_GIF_OR_VIDEO,
    /**
     * 未判定   アクセスしてチェックが必要
     */
    UNKNOWN,
}
