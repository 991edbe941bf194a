/*
 * Dagger members injector that fills a CheckNewNotificationTask's rawDataRepository field. create
 * wraps a Provider. injectMembers pulls one repository from it per call and passes it to the
 * static injectRawDataRepository, which simply assigns the field and can be used on its own.
 */
package com.fennoria.periodic_job_impl;

import com.fennoria.db_api.RawDataRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CheckNewNotificationTask_MembersInjector implements MembersInjector<CheckNewNotificationTask> {
  public final Provider<RawDataRepository> rawDataRepositoryProvider;

  public CheckNewNotificationTask_MembersInjector(
      Provider<RawDataRepository> rawDataRepositoryProvider) {
    this.rawDataRepositoryProvider = rawDataRepositoryProvider;
  }

  public static MembersInjector<CheckNewNotificationTask> create(
      Provider<RawDataRepository> rawDataRepositoryProvider) {
    return new CheckNewNotificationTask_MembersInjector(rawDataRepositoryProvider);
  }

  @Override
  public void injectMembers(CheckNewNotificationTask instance) {
    // Each injection calls get() again, so whether tasks share one repository is decided by the
    // provider's scope, not here.
    injectRawDataRepository(instance, rawDataRepositoryProvider.get());
  }

  public static void injectRawDataRepository(CheckNewNotificationTask instance,
      RawDataRepository rawDataRepository) {
    instance.rawDataRepository = rawDataRepository;
  }
}
