package androidx.databinding;

/**
 * The app's data binding mapper that DataBindingUtil loads by this name: the app module's mapper,
 * which collects the mappers of the other modules.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.fennoria.DataBinderMapperImpl());
  }
}
