package com.fennoria.di;

// Comes with mediaurldispatcher_impl: import com.fennoria.mediaurldispacher_impl.MediaUrlDispatcherImpl;
import com.fennoria.pf_api.CreateFragmentByPaneTypeUseCase;
import com.fennoria.pf_core.CreateFragmentByPaneTypeUseCaseImpl;
// Comes with mediaurldispatcher_impl: import com.fennoria.timeline_fragment_api.MediaUrlPresenterInterface;
// Comes with mediaurldispatcher_impl: import com.fennoria.timeline_fragment_impl.timeline.presenter.MediaUrlPresenter;

public final class TimelineFragmentModule {
    public final CreateFragmentByPaneTypeUseCase provideCreateFragmentByPaneTypeUseCase() {
        return new CreateFragmentByPaneTypeUseCaseImpl();
    }

    // Comes with mediaurldispatcher_impl:
    // /**
    //  * The presenter gets its own MediaUrlDispatcherImpl built right here, not an injected
    //  * MediaUrlDispatcherInterface, so changing the dispatcher binding does not reach it.
    //  */
    // public final MediaUrlPresenterInterface provideMediaUrlPresenterInterface() {
    //     return new MediaUrlPresenter(new MediaUrlDispatcherImpl());
    // }
}
