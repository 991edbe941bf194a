/*
 * Dummy row that pads the boundary between tab pages; heightRatio sizes it and id stays -1.
 */
package com.fennoria.core.data;

/**
 * タブページ境界での余白調整用のダミーデータ。
 */
public class DummySpacerListData extends ListData {
    public final double heightRatio;

    public DummySpacerListData(double heightRatio) {
        super(Type.DUMMY_SPACER, -1);
        this.heightRatio = heightRatio;
    }
}
