/*
 * Starts Koin when the process starts and registers one SettingsSignIn, built from the application
 * context, as the single instance behind SessionRepository, ServerRepository and UserRepository.
 * Every inject of any of the three therefore gets the same object.
 */
package org.daldano.androidtv

import android.app.Application
import org.daldano.androidtv.auth.SettingsSignIn
import org.daldano.androidtv.auth.repository.ServerRepository
import org.daldano.androidtv.auth.repository.SessionRepository
import org.daldano.androidtv.auth.repository.UserRepository
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.binds
import org.koin.dsl.module

class FilmixApplication : Application() {
	override fun onCreate() {
		super.onCreate()
		startKoin {
			androidContext(this@FilmixApplication)
			modules(module {
				// One signed-in account answers for the session, its server and its user.
				single { SettingsSignIn(androidContext()) } binds arrayOf(SessionRepository::class, ServerRepository::class, UserRepository::class)
			})
		}
	}

	/**
	 * Android calls onTerminate only in emulated processes, so on real devices Koin stays up until
	 * the process dies.
	 */
	override fun onTerminate() {
		stopKoin()
		super.onTerminate()
	}
}
