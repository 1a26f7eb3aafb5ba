/*
 * Searches Android view hierarchies for views of a given class, filtered by an optional id list,
 * excluded class names and a class-name prefix, and appends the hits to a list the caller
 * supplies. The activity entry point first tries a custom root id, then falls back to the whole
 * window above the content view. Every search ends in collectViews, a recursive depth-first walk
 * whose findFirst and fromLeafUp flags decide when to stop and whether to descend into a view that
 * matched. Small helpers climb to the root view, recover an Activity from a view's context and
 * test whether a view is visible on screen.
 */
package com.ironsource.adqualitysdk.sdk.expression;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")

public final class ViewFinder {

    /**
     * Scratch rect reused by isVisibleOnScreen; its contents are overwritten on each call.
     */
    private static Rect visibleRect = new Rect();

    /**
     * Climbs while the parent is a ViewGroup before searching, so the scan covers the whole window
     * hierarchy, not only the content view's subtree.
     */
    private static  <E extends View> void findViewsFromRoot(View activityRoot, Class<E> classToFind, String packagePrefix, boolean findFirst, boolean fromLeafUp,
                                                   List<Integer> includeIds, List<String> excludeTypes, List<E> result) {

        View rootView = activityRoot;
        while (rootView.getParent() != null && rootView.getParent() instanceof ViewGroup) {
            rootView = (View) rootView.getParent();
        }

        collectViews(rootView, classToFind, packagePrefix, findFirst, fromLeafUp, includeIds, excludeTypes, result);
    }

    public static View getContentView(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    public static View getRootView(View view) {
        View rootView = view;

        // Stops at the first parent that is not a View, such as the object at the top of the
        // window.
        while (rootView.getParent() != null && rootView.getParent() instanceof View) {
            rootView = (View) rootView.getParent();
        }

        return rootView;
    }

    /**
     * All four tests must pass. A null or empty includeIds accepts any id, a null excludeTypes
     * excludes nothing, and a null packagePrefix accepts any class name.
     */
    public static <E extends View> boolean matchesView(View viewToCheck, Class<E> targetClass, String packagePrefix,
                                                       List<Integer> includeIds, List<String> excludeTypes) {
        return (targetClass.isInstance(viewToCheck) &&
                (isEmptyList(includeIds) || includeIds.contains(viewToCheck.getId())) &&
                !isExcludedClass(excludeTypes, viewToCheck) &&
                (packagePrefix == null || viewToCheck.getClass().getName().startsWith(packagePrefix)));
    }

    /**
     * Stops at the first hit, uses no id filter and doesn't descend into views that match; returns
     * null when nothing is found.
     */
    public static <E extends View> E findFirstViewInActivity(Activity activity, Class<E> classToFind, int customRoot, List<String> baseExcludeTypes, String packagePrefix) {
        List<E> views = new ArrayList<>();
        findViewsInActivity(activity, classToFind, customRoot, packagePrefix, true, false, null, baseExcludeTypes, views);

        if (views.size() > 0) {
            return views.get(0);
        }
        return null;
    }

    public static <E extends View> void findViewsInActivity(Activity activity, Class<E> classToFind, int customRoot, String packagePrefix, boolean findFirst,
                                                            boolean fromLeafUp, List<Integer> includeIds, List<String> excludeTypes, List<E> result) {
        // -1 means no custom root. The custom root itself is checked only by class, not by ids,
        // exclusions or prefix. A missing id yields null, which fails isInstance and is skipped by
        // collectViews.
        if (customRoot != -1) {
            View customRootView = activity.findViewById(customRoot);

            if (classToFind.isInstance(customRootView)) {
                result.add((E) customRootView);

                if (findFirst) {
                    return;
                }
            }

            collectViews(customRootView, classToFind, packagePrefix, findFirst, fromLeafUp, includeIds, excludeTypes, result);

            // Any result under the custom root (or already in the list) prevents the activity-wide
            // search.
            if (result.size() > 0) {
                return;
            }
        }

        View activityRoot = activity.findViewById(android.R.id.content);
        if (activityRoot != null) {
            findViewsFromRoot(activityRoot, classToFind, packagePrefix, findFirst, fromLeafUp, includeIds, excludeTypes, result);
        }
    }

    private static boolean isExcludedClass(List<String> excludeTypes, View viewToCheck) {
        return excludeTypes != null && excludeTypes.contains(viewToCheck.getClass().getName());
    }

    private static boolean isEmptyList(List list) {
        return list == null || list.isEmpty();
    }

    public static <E extends View> void findViewsInTree(View rootView, Class<E> classToFind, boolean findFirst, boolean fromLeafUp,
                                                        List<Integer> includeIds, List<String> excludeTypes, List<E> result) {
        collectViews(rootView, classToFind, null, findFirst, fromLeafUp, includeIds, excludeTypes, result);
    }

    /**
     * Pre-order walk over children only; rootView itself is never tested, and a non-ViewGroup root
     * adds nothing.
     */
    public static <E extends View> void collectViews(View rootView, Class<E> classToFind, String packagePrefix, boolean findFirst, boolean fromLeafUp,
                                                     List<Integer> includeIds, List<String> excludeTypes, List<E> result) {
        if (rootView instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) rootView;

            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View childView = viewGroup.getChildAt(i);

                if (matchesView(childView, classToFind, packagePrefix, includeIds, excludeTypes)) {
                    result.add((E) childView);

                    // This break ends only the current level; the callers above stop through the
                    // size check after their recursive call.
                    if (findFirst) {
                        break;
                    }

                    if (fromLeafUp) {
                        collectViews(childView, classToFind, packagePrefix, findFirst, fromLeafUp, includeIds, excludeTypes, result);
                    }
                } else {
                    collectViews(childView, classToFind, packagePrefix, findFirst, fromLeafUp, includeIds, excludeTypes, result);

                    // This check also fires when result was already non-empty on entry, so with
                    // findFirst a pre-filled list stops the scan after the first child that
                    // doesn't match.
                    if (result != null && result.size() > 0 && findFirst) {
                        break;
                    }
                }
            }
        }
    }

    public static Activity getActivity(View view) {
        if (view == null) {
            return null;
        }

        View rootView = view;
        // Climbs to the content view or the top of the hierarchy, then unwraps the ContextWrapper
        // chain until it finds an Activity.
        while (rootView.getId() != android.R.id.content &&
                rootView.getParent() instanceof View) {
            rootView = (View) rootView.getParent();
        }

        Context context = rootView.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            } else {
                context = ((ContextWrapper) context).getBaseContext();
            }
        }

        // Fallback: looks for a content view below the given view and uses its context.
        View contentView = view.findViewById(android.R.id.content);
        if (contentView != null && contentView.getContext() instanceof Activity) {
            return (Activity) contentView.getContext();
        }

        return null;
    }

    public static boolean isVisibleOnScreen(View view) {
        // The hit rect is immediately replaced by getGlobalVisibleRect, and the result is true
        // when any part of the view is visible on screen.
        view.getHitRect(visibleRect);
        return view.getGlobalVisibleRect(visibleRect);
    }

    @SuppressWarnings("unused")
    public static <E extends View> E findView(View viewRoot, Class<E> classToFind, boolean fromLeafUp) {

        List<E> views = new ArrayList<>();
        findViewsInTree(viewRoot, classToFind, true, fromLeafUp, null, null, views);

        if (!views.isEmpty()) {
            return views.get(0);
        }
        return null;
    }

    /**
     * The fromRoot flag is passed on as fromLeafUp, so it decides whether views that match are
     * also searched for matching descendants.
     */
    public static <E extends View> void findViews(Activity activity, Class<E> classToFind, boolean fromRoot, List<Integer> includeIds, List<String> excludeTypes, List<E> views) {
        findViewsInActivity(activity, classToFind, -1, null, false, fromRoot, includeIds, excludeTypes, views);
    }
}
