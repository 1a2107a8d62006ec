package app.device;

import com.tuya.smart.home.sdk.bean.HomeBean;

import app.home.sdk.HomeResultCallback;

/**
 * Puts the Tuya home on a view; HomeCallback receives a home's details and shows the current home.
 */
public class HomePresenter {
	public final HomeView view;

	public HomePresenter(HomeView view) {
		this.view = view;
	}

	public interface HomeView {
		void showHome(HomeBean home);
	}

	public class HomeCallback extends HomeResultCallback {
		public final HomePresenter outer = HomePresenter.this;
	}
}
