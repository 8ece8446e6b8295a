/*
 * Supplies the AsyncUpdateDao by reading a LotrSdkDatabase from its provider and passing it to
 * AppModule.provideAsyncUpdateDao. It keeps no result, so the component wraps it to reuse one DAO.
 */
package sh.locus.lotr.sdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import sh.locus.lotr.sdk.db.AsyncUpdateDao;
import sh.locus.lotr.sdk.db.LotrSdkDatabase;

public final class DatabaseDaoFactory implements Factory<AsyncUpdateDao> {
    private final AppModule module;

    private final Provider<LotrSdkDatabase> databaseProvider;

    public DatabaseDaoFactory(AppModule module, Provider<LotrSdkDatabase> databaseProvider) {
        this.module = module;
        this.databaseProvider = databaseProvider;
    }

    @Override
    public AsyncUpdateDao get() {
        return provideDatabaseDao(module, databaseProvider.get());
    }

    public static DatabaseDaoFactory create(AppModule module, Provider<LotrSdkDatabase> databaseProvider) {
        return new DatabaseDaoFactory(module, databaseProvider);
    }

    public static AsyncUpdateDao provideDatabaseDao(AppModule instance, LotrSdkDatabase db) {
        // A null DAO from the module throws NullPointerException with this message.
        return Preconditions.checkNotNull(instance.provideAsyncUpdateDao(db), "Cannot return null from a non-@Nullable @Provides method");
    }
}
