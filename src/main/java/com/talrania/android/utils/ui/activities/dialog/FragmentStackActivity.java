/*
 * Manages a stack of fragments in a main container and a secondary container, whose ids are read
 * from the subclass in onCreate before onInitFragments runs. showFragment is the core: it pops or
 * reuses fragments already in the container or back stack, and otherwise commits a new instance.
 * Fragments implementing StackFragment register through addFragment and removeFragment.
 * onBackPressed and onSearchRequested iterate over those registered fragments. The back-stack
 * queries look fragments up by back-stack entry name, so they rely on showFragment using the same
 * string as both tag and entry name.
 */
package com.talrania.android.utils.ui.activities.dialog;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.os.Bundle;

import com.talrania.android.utils.common.FileUtils;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.common.WeakSet;
import com.talrania.android.utils.logging.Log2;
import com.talrania.android.utils.objects.ObjectUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public abstract class FragmentStackActivity<F extends StackFragment> extends HandlerActivity implements Iterable<F> {

	private final static Log2 LOG = Log2.getLogger(FragmentStackActivity.class);

	/**
	 * Registered fragments, iterated by onBackPressed and onSearchRequested in the set's own
	 * iteration order.
	 */
	protected final WeakSet<F> fragments = new WeakSet<F>();
	protected int containerId;
	protected int secondaryContainerId;
	protected TransitionAnimations enterAnimations = null;
	protected TransitionAnimations exitAnimations = null;

	/**
	 * An IllegalStateException from the default back handling is ignored, so a back press that
	 * cannot be processed does nothing.
	 */
	private void callSuperBackPressed() {
		try {
			super.onBackPressed();
		} catch (IllegalStateException ignored) {
		}
	}

	/**
	 * Scans the back stack from top to bottom and overwrites the match each time, so the result is
	 * the matching entry closest to the bottom. It returns null for a null class or no match.
	 */
	public Fragment findFragmentByClass(Class<? extends Fragment> aClass) {
		if (aClass != null) {
			FragmentManager fm = getSupportFragmentManager();
			Fragment fragmentmatched = null;
			int count = fm.getBackStackEntryCount();
			if (count >= 0) {
				for (int i = count - 1; i >= 0; --i) {
					Fragment fragment = fm.findFragmentByTag(fm.getBackStackEntryAt(i).getName());
					if (fragment != null && aClass.equals(fragment.getClass())) {
						fragmentmatched=fragment;
					}
				}
			}
			return fragmentmatched;
		}
		return null;
	}


	protected void onFragmentAdded(Fragment fragment, String name, Bundle bundle, int containerId) {

	}

	protected void onFragmentAddFailed(Fragment fragment, String name, Bundle bundle, int containerId, Throwable e) {

	}

	protected abstract void onInitFragments(Bundle savedInstanceState);

	public void setEnterAnimations(TransitionAnimations activityTransitions) {
		this.enterAnimations = activityTransitions;
	}

	public void addFragment(F fragment) {
		fragments.add(fragment);
	}

	/**
	 * Returns true when a fragment was added or an existing StackFragment was brought back by
	 * popping, and false when nothing changed or an error occurred. Errors go to
	 * onFragmentAddFailed instead of propagating.
	 */
	protected boolean showFragment(Class<? extends Fragment> fragmentClass, String name, Bundle fragmentArgs, int containerId, TransitionAnimations animations, boolean addToBackStack) {
		if (LOG.isDebugEnabled()) {
			FragmentManager.enableDebugLogging(true);
		}
		// The tag defaults to the class name, and it doubles as the back-stack entry name.
		if (name == null) {
			name = fragmentClass.getName();
		}
		FragmentManager fm = getSupportFragmentManager();
		Fragment prevFragment = null;
		Fragment fragment = null;
		try {
			prevFragment = fm.findFragmentById(containerId);

			// Each pass inspects the fragment now in the container; popping it exposes the one
			// below, and the loop ends when the container is empty or holds a fragment that should
			// stay.
			boolean popMainStack = true;
			while (popMainStack) {
				if (prevFragment != null) {
					// A match needs the same class and the same tag.
					if (prevFragment.getClass().equals(fragmentClass) && StringUtils.equalsNullSafe(name, prevFragment.getTag())) {
						// the same fragment is already shown in the container
						if (!(prevFragment instanceof StackFragment)) {
							// Non-StackFragment matches are compared by arguments: if they are
							// equal the call is a no-op, otherwise the old instance is popped.
							if (!ObjectUtils.areEqual(prevFragment.getArguments(), fragmentArgs)) {
								// same fragment with different arguments: pop it
								fm.popBackStackImmediate();
								prevFragment = fm.findFragmentById(containerId);
							} else {
								// same class, tag and arguments: nothing to do
								return false;
							}
						} else {
							// A matching StackFragment is updated in place with the new arguments;
							// if restoring throws, it is popped and the loop re-checks the
							// container.
							try {
								prevFragment.w();
								((StackFragment) prevFragment).restoreState(fragmentArgs);
								prevFragment.v();
							} catch (Throwable ignored) {
								// the fragment could not restore its state: pop it
								fm.popBackStackImmediate();
								prevFragment = fm.findFragmentById(containerId);
								continue;
							}
							return false;
						}
					} else {
						// A different fragment is popped only when it has a tag and reports itself
						// stale; any other fragment stays and is removed later by the transaction.
						if (prevFragment.getTag() != null) {
							boolean stale;
							if (prevFragment instanceof StackFragment) {
								stale = ((StackFragment) prevFragment).isStale();
							} else {
								stale = false;
							}
							if (stale) {
								// just pop the stale fragment
								fm.popBackStackImmediate();
								prevFragment = fm.findFragmentById(containerId);
								continue;
							}
						}
						popMainStack = false;
					}
				} else {
					popMainStack = false;
				}
			}
			// A fragment with this tag may still exist deeper in the back stack.
			fragment = fm.findFragmentByTag(name);
			FragmentTransaction ft;
			if (fragment != null) {
				if (fragment instanceof StackFragment) {
					// pop the back stack back to the existing fragment and reuse it
					boolean result = false;
					try {
						// Flag 0 pops the entries above the named one but keeps that entry, so the
						// existing StackFragment becomes the top again and receives the new
						// arguments.
						result = fm.popBackStackImmediate(name, 0);
					} catch (IllegalStateException e) {
						throw e;
					}
					if (result) {
						fragment.w();
						((StackFragment) fragment).restoreState(fragmentArgs);
						fragment.v();

						return true;
					} else {
						fragment = null;
					}
				} else {
					// A non-stack fragment is reused only if its arguments are equal; otherwise a
					// new instance is created below.
					if (!ObjectUtils.areEqual(fragment.getArguments(), fragmentArgs)) {
						// same fragment , but arguments are different
						fragment = null;
					}
				}
			}
			ft = fm.beginTransaction();
			if (fragment == null) {
				// Requires a public no-argument constructor; if it fails, the call ends in
				// onFragmentAddFailed.
				fragment = fragmentClass.newInstance();
				// Only a replacement in the main container over an existing fragment can create a
				// back-stack entry. With addToBackStack true and an empty stack, no entry is
				// recorded. With it true and a non-empty stack, pending transactions run first and
				// then an entry is recorded. With it false, an entry is recorded under the name.
				if (containerId == this.containerId && prevFragment != null) {
					if (addToBackStack) {
						if (fm.getBackStackEntryCount() == 0) {
							ft.disallowAddToBackStack();
						} else {
							fm.executePendingTransactions();
							ft.addToBackStack(name);
						}
					} else {
						ft.addToBackStack(name);
					}
				} else {
					ft.disallowAddToBackStack();
				}
				// A StackFragment receives the arguments through restoreState; any other fragment
				// gets them through setArguments.
				if (fragment instanceof StackFragment) {
					((StackFragment) fragment).restoreState(fragmentArgs);
				} else {
					fragment.setArguments(fragmentArgs);
				}

			}
			// The four-argument form is used only when a pop-enter animation is set; otherwise pop
			// transitions keep the defaults.
			if (animations != null) {
				if (animations.getPopEnterAnim() != 0) {
					ft.setCustomAnimations(animations.getEnterAnim(), animations.getExitAnim(), animations.getPopEnterAnim(), animations.getPopExitAnim());
				} else {
					ft.setCustomAnimations(animations.getEnterAnim(), animations.getExitAnim());
				}
			}

			if (prevFragment != null) {
				ft.remove(prevFragment);
			}
			ft.add(containerId, fragment, name);
			// commit is asynchronous, so onFragmentAdded runs before the transaction has executed.
			ft.commit();
			onFragmentAdded(fragment, name, fragmentArgs, containerId);
			return true;
		} catch (Throwable e) {
			onFragmentAddFailed(fragment, name, fragmentArgs, containerId, e);
		}
		return false;
	}

	/**
	 * Shows a fragment in the main container. Any throwable that escapes the worker, for example
	 * from an onFragmentAddFailed override, is rethrown wrapped in a RuntimeException.
	 */
	public boolean showFragment(Class<? extends Fragment> fragmentClass, String name, Bundle fragmentArgs, TransitionAnimations animations, boolean addToBackStack) {
		try {
			return showFragment(fragmentClass, name, fragmentArgs, containerId, animations, addToBackStack);
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	protected abstract int getContainerId();

	protected abstract int getSecondaryContainerId();

	public TransitionAnimations getEnterAnimations() {
		return enterAnimations;
	}

	public TransitionAnimations getExitAnimations() {
		return exitAnimations;
	}

	public void setExitAnimations(TransitionAnimations exitAnimations) {
		this.exitAnimations = exitAnimations;
	}

	public void removeFragment(F fragment) {
		fragments.remove(fragment);
	}

	/**
	 * Acts only when the fragment sits in the main container and is the one currently displayed
	 * there. Off the main thread the back press is posted to the handler, so true is returned
	 * before the pop has happened.
	 */
	public boolean backPressedIfTop(final Fragment fragment2) {
		if (fragment2.getId() == containerId && getSupportFragmentManager().findFragmentById(containerId) == fragment2) {
			if (!FileUtils.isMainThread()) {

				getHandler().post(new Runnable() {
					@Override
					public void run() {
						callSuperBackPressed();
					}
				});
			} else {
				callSuperBackPressed();
			}
			return true;
		}
		return false;
	}

	public boolean showSecondaryFragment(Class<? extends Fragment> fragmentClass, String name, Bundle fragmentArgs,
										 TransitionAnimations animations, boolean addToBackStack) {
		try {
			return showFragment(fragmentClass, name, fragmentArgs, secondaryContainerId, animations, addToBackStack);
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Pops to the bottom entry inclusive (flag 1), emptying the back stack; flush true schedules
	 * this, false runs it immediately. It returns false for an empty stack or an
	 * IllegalStateException.
	 */
	protected boolean popBackStack(boolean flush) {
		try {
			FragmentManager fm = getSupportFragmentManager();
			if (fm.getBackStackEntryCount() > 0) {
				if (flush) {
					fm.popBackStack(fm.getBackStackEntryAt(0).getId(), 1);
				} else {
					fm.popBackStackImmediate(fm.getBackStackEntryAt(0).getId(), 1);
				}
				return true;
			}
		} catch (IllegalStateException ignored) {
		}
		return false;
	}

	/**
	 * Counts from the top: with 3 entries, back 1 reads entry 2 (the top) and back 2 reads entry
	 * 1. It returns null when back exceeds the entry count.
	 */
	public Fragment getFragmentAt(int back) {
		FragmentManager fm = getSupportFragmentManager();
		int count = fm.getBackStackEntryCount();
		if (count >= back) {
			return fm.findFragmentByTag(fm.getBackStackEntryAt(count - back).getName());
		}
		return null;
	}

	/**
	 * With pop false nothing happens; onBackPressed uses this to consume the press.
	 */
	protected void backPressedIfRequested(boolean pop) {
		if (pop) {
			try {
				super.onBackPressed();
			} catch (IllegalStateException ignored) {
			}
		}
	}

	@Override
	public Iterator<F> iterator() {
		return fragments.iterator();
	}

	public Fragment getTopFragment() {
		return getSupportFragmentManager().findFragmentById(containerId);
	}


	public Fragment getSecondFragment() {
		return getSupportFragmentManager().findFragmentById(secondaryContainerId);
	}

	public void clearBackStack() {
		FragmentManager fm = getSupportFragmentManager();
		// With no arguments this schedules removal of the top entry only.
		fm.popBackStack();
	}

	public Class<? extends Fragment> getTopFragmentClass() {
		Fragment fragment = getTopFragment();
		return fragment != null ? fragment.getClass() : null;

	}

	public Fragment getPreviousFragment() {
		return getFragmentAt(1);
	}

	public Fragment getFragmentBelowPrevious() {
		return getFragmentAt(2);
	}

	/**
	 * If a registered, attached fragment is visible and cancelable, the press is consumed without
	 * popping. Otherwise a counter starts at the first visible non-cancelable fragment and counts
	 * it and every attached fragment after it, and the default back handling runs that many times.
	 * For example, with attached fragments in the order A (hidden), B (visible, not cancelable), C
	 * (hidden), the count is 2.
	 */
	@Override
	public void onBackPressed() {
		boolean hasVisibleCancellable = false;
		int callbacks = 0;
		for (F stackFragment : this) {
			if (stackFragment != null && stackFragment.isAttached()) {
				if (stackFragment.isVisible()) {
					if (stackFragment.isCancelable()) {
						backPressedIfRequested(false);
						return;
					} else {
						hasVisibleCancellable = true;
					}
				}
				if (hasVisibleCancellable) {
					callbacks++;
				}
			}
		}

		for (int i = 0; i < callbacks; i++) {
			backPressedIfRequested(true);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// super.onCreate runs first so the handler and dialog manager from HandlerActivity exist
		// before subclass setup; the container ids are read before onInitFragments so it can use
		// them.
		super.onCreate(savedInstanceState);
		containerId = getContainerId();
		secondaryContainerId = getSecondaryContainerId();
		onInitFragments(savedInstanceState);
	}

	@Override
	public boolean onSearchRequested() {
		// Returning true consumes the search request when any visible registered fragment has
		// search.
		for (F stackFragment : this) {
			if (stackFragment != null && stackFragment.isVisible() && stackFragment.hasSearch()) {
				return true;
			}
		}

		return super.onSearchRequested();
	}

	/**
	 * Returns the history of the top fragment followed by the history of the fragment below it.
	 *
	 * @return the collected histories
	 */
	public ArrayList<String> getBackStackTitles() {
		// Returns an empty list when the back stack is empty.
		ArrayList<String> titles = new ArrayList<String>();

		FragmentManager fm = getSupportFragmentManager();
		int count = fm.getBackStackEntryCount();
		if (count > 0) {
			Fragment top = fm.findFragmentByTag(fm.getBackStackEntryAt(count - 1).getName());
			int startFragment = count;
			// When the top entry's fragment is not the one in the main container, for example
			// because it was shown without a back-stack entry, the container's fragment is used
			// instead. The starting index is raised by one so that the second history comes from
			// the topmost entry. With 3 entries the second fragment is entry 1 normally and entry
			// 2 in this case.
			if (top != getTopFragment()) {
				top = getTopFragment();
				startFragment++;
			}
			if (top instanceof StackFragment) {
				titles.addAll(((StackFragment) top).getHistory());
			}
			if (startFragment > 1) {
				Fragment fragment = fm.findFragmentByTag(fm.getBackStackEntryAt(startFragment - 2).getName());
				if (fragment instanceof StackFragment) {
					ArrayList<String> fragmentTitles = ((StackFragment) fragment).getHistory();
					if (fragmentTitles != null) {
						titles.addAll(fragmentTitles);
					}
				}
			}
		}
		return titles;
	}

	/**
	 * Animation resource ids for a fragment transition; it is Serializable so it can travel in a
	 * Bundle or an Intent extra. A pop-enter value of 0 makes showFragment use only the enter and
	 * exit animations.
	 */
	public static class TransitionAnimations implements Serializable {

		private int enterAnim;
		private int exitAnim;
		private int popEnterAnim;
		private int popExitAnim;

		public TransitionAnimations(int enterAnim, int exitAnim, int popEnterAnim, int popExitAnim) {
			this.enterAnim = enterAnim;
			this.exitAnim = exitAnim;
			this.popEnterAnim = popEnterAnim;
			this.popExitAnim = popExitAnim;
		}

		public int getEnterAnim() {
			return enterAnim;
		}

		public int getExitAnim() {
			return exitAnim;
		}

		public int getPopEnterAnim() {
			return popEnterAnim;
		}

		public int getPopExitAnim() {
			return popExitAnim;
		}
	}
}
