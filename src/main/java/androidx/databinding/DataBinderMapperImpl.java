/*
 * Chains this package's mapper to the pugpigbolt module's mapper through addMapper, so lookups
 * reach that module's layouts.
 */
package androidx.databinding;

/**
 * The mapper that DataBindingUtil creates: this module's mapper, which brings in its dependencies.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.altero.pugpigbolt.DataBinderMapperImpl());
  }
}
