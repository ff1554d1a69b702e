package androidx.databinding;

import android.view.View;

import com.milanor.commerce.R;

import databinding.FragmentSplashBinding;

/**
 * Stand-in for the mapper that the data binding compiler generates (DataBindingUtil creates it by
 * this name); no compiler runs here. It maps the app's one binding layout, fragment_splash.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        return layoutId == R.layout.fragment_splash ? new FragmentSplashBinding(component, view) : null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        return 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        return null;
    }
}
