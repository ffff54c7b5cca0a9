/*
 * Guice module for the movies edition of the app. The constructor copies shared objects from the
 * application and creates three itself: the preview transformer, the connectivity tester and the
 * app classes holder. configure binds many generic types and their movie subtypes to one instance,
 * so both keys yield the same object. Other generic types are linked to movie implementation
 * classes. Guice calls configure only after construction, so every field is already set when the
 * bindings are made.
 */
package com.renvinia.android;

import android.app.Application;

import com.renvinia.android.add.CoreSearchFragment;
import com.renvinia.android.add.CoreSearchFragmentMovies;
import com.renvinia.android.database.Database;
import com.renvinia.android.database.DatabaseHelperMovies;
import com.renvinia.android.database.MovieDatabase;
import com.renvinia.android.entity.Collectible;
import com.renvinia.android.entity.Movie;
import com.renvinia.android.fragment.CLZPreferenceFragment;
import com.renvinia.android.fragment.CLZPreferenceFragmentMovies;
import com.renvinia.android.fragment.CollectibleDetailFragment;
import com.renvinia.android.fragment.CollectibleDetailFragmentMovies;
import com.renvinia.android.fragment.CollectibleListFragment;
import com.renvinia.android.fragment.CollectibleListFragmentMovies;
import com.renvinia.android.iap.IapHelper;
import com.renvinia.android.iap.IapHelperMovies;
import com.renvinia.android.interf.AddTabProvider;
import com.renvinia.android.picklists.PickListInfoProvider;
import com.renvinia.android.picklists.PickListInfoProviderMovie;
import com.renvinia.android.roboguice.AndroidInjectionModule;
import com.renvinia.android.roboguice.CollectibleParserConfigInterface;
import com.renvinia.android.roboguice.FolderProvider;
import com.renvinia.android.roboguice.LookUpItemParserConfigInterface;
import com.renvinia.android.search.InstantSearchManager;
import com.renvinia.android.search.InstantSearchManagerMovies;
import com.renvinia.android.search.InstantSearchResult;
import com.renvinia.android.search.InstantSearchResultMovie;
import com.renvinia.android.sorting.SortOptionProvider;
import com.renvinia.android.sorting.SortOptionProviderMovies;
import com.renvinia.android.sync.CoverDownloadDelegate;
import com.renvinia.android.sync.RegularCoverDownloadDelegate;
import com.renvinia.android.util.ConnectivityTester;
import com.renvinia.android.util.FilePathHelper;
import com.renvinia.android.util.FilePathHelperMovies;
import com.renvinia.android.util.MainTemplateXSLTransformer;
import com.renvinia.android.util.Prefs;
import com.renvinia.android.util.PreviewTemplateXSLTransformer;
import com.renvinia.android.view.ListViewItem;
import com.renvinia.android.view.ListViewItemMovies;
import com.google.inject.Inject;

import roboguice.RoboGuice;

public class InjectionModuleMovies extends AndroidInjectionModule {
    private static final String LOG = InjectionModuleMovies.class.getCanonicalName();

    /**
     * Each field is final and set once in the constructor, then read only by configure.
     */
    private final CLZApplicationMovies mContext;
    private final AppConstantsMovies mAppConstants;
    private final MainTemplateXSLTransformer mMainTemplateXSLTransformer;
    private final PreviewTemplateXSLTransformer mPreviewTemplateXSLTransformer;
    private final MoviePrefs mPrefs;
    private final MovieDatabase mDatabase;
    private final FolderProviderMovies mFolderProvider;
    private final SortOptionProviderMovies mSortOptionProvider;
    private final FilePathHelperMovies mFilePathHelper;
    private final ConnectivityTester mConnectivityTester;
    private final TemplateProviderMovies mTemplateProvider;
    private final AppClassesMovies mAppClassesMovies;
    private final IapHelperMovies mIapHelper;
    private final PickListInfoProviderMovie mPickListInfoProviderMovie;

    /**
     * Takes the shared objects the application built in its onCreate (which also started the
     * purchase service connection). configure() binds them with toInstance, so every injection of
     * those types gets the same object as the rest of the app.
     */
    @Inject
    public InjectionModuleMovies(CLZApplicationMovies context) {
        super(context);

        mContext = context;
        mAppConstants = context.getAppConstants();
        mMainTemplateXSLTransformer = context.getMainTemplateXSLTransformer();
        mPrefs = context.getPrefs();
        // This must run after mPrefs and mAppConstants are assigned above. If those lines were
        // moved below it, the transformer would get null for both.
        mPreviewTemplateXSLTransformer = new PreviewTemplateXSLTransformer(mPrefs, mAppConstants, context.getFilePathHelper());
        mDatabase = context.getDatabase();
        mFolderProvider = context.getFolderProvider();
        mSortOptionProvider = context.getSortOptionProvider();
        mFilePathHelper = context.getFilePathHelper();
        // This instance is created here rather than taken from the application, so it belongs to
        // this module and is shared only through the binding below.
        mConnectivityTester = new ConnectivityTester(context);
        mTemplateProvider = context.getTemplateProvider();
        mAppClassesMovies = new AppClassesMovies();
        mIapHelper = context.getIapHelper();
        mPickListInfoProviderMovie = context.getPickListInfoProvider();
    }

    @Override
    protected void configure() {
        // Keeps the base module's bindings. Guice fails injector creation if a key is bound twice,
        // so no type bound below may also be bound in the base module.
        super.configure();

        // Two keys map to one object. A class asking for Database and one asking for MovieDatabase
        // get the same database.
        bind(Database.class).toInstance(mDatabase);
        bind(MovieDatabase.class).toInstance(mDatabase);

        // This is an unscoped linked binding. Unless the target class carries a scope annotation,
        // each injection builds a new instance, unlike the toInstance bindings.
        bind(LookUpItemParserConfigInterface.class).to(LookUpItemParserConfigMovies.class);
        bind(CollectibleParserConfigInterface.class).to(CollectibleParserConfigMovies.class);

        bind(AppConstants.class).toInstance(mAppConstants);
        bind(AppConstantsMovies.class).toInstance(mAppConstants);

        // Together with the Application binding further down, the application object answers to
        // three keys: CLZApplication, CLZApplicationMovies and Application.
        bind(CLZApplication.class).toInstance(mContext);
        bind(CLZApplicationMovies.class).toInstance(mContext);

        bind(MainTemplateXSLTransformer.class).toInstance(mMainTemplateXSLTransformer);
        bind(PreviewTemplateXSLTransformer.class).toInstance(mPreviewTemplateXSLTransformer);

        bind(Prefs.class).toInstance(mPrefs);
        bind(MoviePrefs.class).toInstance(mPrefs);

        bind(FolderProvider.class).toInstance(mFolderProvider);
        bind(FolderProviderMovies.class).toInstance(mFolderProvider);

        bind(SortOptionProvider.class).toInstance(mSortOptionProvider);
        bind(SortOptionProviderMovies.class).toInstance(mSortOptionProvider);

        bind(ListViewItem.class).to(ListViewItemMovies.class);

        // Any request for a Collectible is satisfied by constructing a Movie.
        bind(Collectible.class).to(Movie.class);

        bind(FilePathHelper.class).toInstance(mFilePathHelper);
        bind(FilePathHelperMovies.class).toInstance(mFilePathHelper);

        // Search and its result type are linked to their movie classes, so generic search code
        // gets movie-specific behaviour.
        bind(CoreSearch.class).to(CoreSearchMovies.class);
        bind(CoreSearchResult.class).to(CoreSearchResultMovies.class);

        bind(Application.class).toInstance(mContext);

        bind(ConnectivityTester.class).toInstance(mConnectivityTester);

        bind(AddTabProvider.class).to(AddTabProviderMovies.class);

        bind(CLZPreferenceFragment.class).to(CLZPreferenceFragmentMovies.class);

        bind(TemplateProvider.class).toInstance(mTemplateProvider);
        bind(TemplateProviderMovies.class).toInstance(mTemplateProvider);

        bind(InstantSearchManager.class).to(InstantSearchManagerMovies.class);
        bind(InstantSearchResult.class).to(InstantSearchResultMovie.class);

        // The folder and sort providers come from the application, not from Guice. Their @Inject
        // members are filled here through the injector RoboGuice returns for the application
        // context, while the bindings are still being declared.
        RoboGuice.getInjector(mContext).injectMembers(mFolderProvider);
        RoboGuice.getInjector(mContext).injectMembers(mSortOptionProvider);

        // Fragments bound with to() are built anew per injection unless their classes are scoped.
        // Each screen asking for the base fragment type gets the movie subclass.
        bind(CoreSearchFragment.class).to(CoreSearchFragmentMovies.class);

        bind(CoverDownloadDelegate.class).to(RegularCoverDownloadDelegate.class);

        bind(CollectibleDetailFragment.class).to(CollectibleDetailFragmentMovies.class);

        // The holder created in the constructor is shared under both its base and its movie type.
        bind(AppClasses.class).toInstance(mAppClassesMovies);
        bind(AppClassesMovies.class).toInstance(mAppClassesMovies);

        // The purchase helper is taken from the application, so injected code uses the
        // application's own helper object rather than creating another.
        bind(IapHelper.class).toInstance(mIapHelper);
        bind(IapHelperMovies.class).toInstance(mIapHelper);

        bind(CollectibleListFragment.class).to(CollectibleListFragmentMovies.class);

        // The pick list provider is bound last. Like the other paired bindings, both its base and
        // movie type resolve to the application's single instance.
        bind(PickListInfoProvider.class).toInstance(mPickListInfoProviderMovie);
        bind(PickListInfoProviderMovie.class).toInstance(mPickListInfoProviderMovie);
    }
}
