package jp.quasatro.util

/**
 * 以前の版の呼び出し元が継承する AsyncTask。プログレスダイアログと並列実行は MyAsyncTask が行う。
 */
abstract class ProgressTask<Params, Progress, Result> : MyAsyncTask<Params, Progress, Result>()
