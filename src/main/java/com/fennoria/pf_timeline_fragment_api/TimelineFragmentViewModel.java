package com.fennoria.pf_timeline_fragment_api;

import androidx.annotation.Nullable;

import com.fennoria.db_api.listdata.ListData;
import com.fennoria.domain.TranslatedText;
import com.fennoria.pf_api.PagerFragmentViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import misskey4j.entity.Emoji;

public interface TimelineFragmentViewModel {
    String getDebugInfo();
    int getStatusListSize();
    void notifyListDataChanged();
    void notifyListDataChanged(int posStartChanged);
    void notifyListDataChangedWithComplementaryRendering(ArrayList<Integer> positions);
    void setAllPagerObjectsNotLoading(ListData.Type type);
    HashMap<Long, TranslatedText> getTranslatedTextByMLKitMap();
    HashMap<Long, TranslatedText> getTranslatedTextByGoogleCloudMap();
    HashMap<Long, TranslatedText> getTranslatedTextByDeepLMap();

    Map<String, Emoji> getMisskeyCachedEmojiMap();
    /**
     * Accepts a map of any Emoji subtype, while the getter hands back Map<String, Emoji>.
     */
    void setMisskeyCachedEmojiMap(Map<String,? extends Emoji> map);

    boolean getMMediaOnlyMode();
    void toggleMediaOnlyMode();
    boolean getMShowFirstRTOnlyMode();
    void toggleFirstRTOnlyMode();

    PagerFragmentViewModel getPagerFragmentViewModel();

    /**
     * Nullable, so callers must check the result before use.
     */
    @Nullable ListData getStatusList(int index);
}
