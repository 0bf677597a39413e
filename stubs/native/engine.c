/*
 * Stand-in for the native game engine: the JNI library "game" with every native method the Java
 * code declares. Each call is reported with its arguments to stub.engine.Engine.received(name,
 * args...); the natives that return a value answer what Engine.answer(name) says. Nothing is
 * written to stdout here (surefire reads it).
 */
#include <jni.h>
#include <stdarg.h>
#include <string.h>

static jobject box(JNIEnv *env, char type, va_list *ap)
{
	const char *cls, *sig;
	jvalue v;
	jclass c;

	switch (type) {
	case 'I': v.i = va_arg(*ap, jint); cls = "java/lang/Integer"; sig = "(I)Ljava/lang/Integer;"; break;
	case 'J': v.j = va_arg(*ap, jlong); cls = "java/lang/Long"; sig = "(J)Ljava/lang/Long;"; break;
	case 'F': v.f = (jfloat) va_arg(*ap, double); cls = "java/lang/Float"; sig = "(F)Ljava/lang/Float;"; break;
	case 'D': v.d = va_arg(*ap, double); cls = "java/lang/Double"; sig = "(D)Ljava/lang/Double;"; break;
	case 'Z': v.z = (jboolean) va_arg(*ap, int); cls = "java/lang/Boolean"; sig = "(Z)Ljava/lang/Boolean;"; break;
	default: return va_arg(*ap, jobject);
	}
	c = (*env)->FindClass(env, cls);
	return (*env)->CallStaticObjectMethodA(env, c, (*env)->GetStaticMethodID(env, c, "valueOf", sig), &v);
}

/* types holds one letter per argument: I J F D Z as in JNI signatures, L for an object */
static void report(JNIEnv *env, const char *name, const char *types, ...)
{
	int i, n = (int) strlen(types);
	jclass engine = (*env)->FindClass(env, "stub/engine/Engine");
	jobjectArray args;
	va_list ap;

	if (engine == NULL) {
		return; /* the NoClassDefFoundError is left pending for the caller */
	}
	args = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/Object"), NULL);
	va_start(ap, types);
	for (i = 0; i < n; i++) {
		(*env)->SetObjectArrayElement(env, args, i, box(env, types[i], &ap));
	}
	va_end(ap);
	(*env)->CallStaticVoidMethod(env, engine,
		(*env)->GetStaticMethodID(env, engine, "received", "(Ljava/lang/String;[Ljava/lang/Object;)V"),
		(*env)->NewStringUTF(env, name), args);
}

static jboolean answer(JNIEnv *env, const char *name)
{
	jclass engine;

	report(env, name, "");
	if ((*env)->ExceptionCheck(env)) {
		return JNI_FALSE;
	}
	engine = (*env)->FindClass(env, "stub/engine/Engine");
	return (*env)->CallStaticBooleanMethod(env, engine,
		(*env)->GetStaticMethodID(env, engine, "answer", "(Ljava/lang/String;)Z"),
		(*env)->NewStringUTF(env, name));
}

#define FN(cls, name) JNIEXPORT void JNICALL Java_com_fenvimex_##cls##_##name
#define BOOL_FN(cls, name) JNIEXPORT jboolean JNICALL Java_com_fenvimex_##cls##_##name

/* com.fenvimex.platform.FenvimexPlatformListenerNative */
FN(platform_FenvimexPlatformListenerNative, onConnect)(JNIEnv *env, jobject self, jint result, jobject auth)
{ report(env, "onConnect", "IL", result, auth); }
FN(platform_FenvimexPlatformListenerNative, onDashboardOpened)(JNIEnv *env, jobject self, jint result)
{ report(env, "onDashboardOpened", "I", result); }
FN(platform_FenvimexPlatformListenerNative, onDashboardClosed)(JNIEnv *env, jobject self)
{ report(env, "onDashboardClosed", ""); }
FN(platform_FenvimexPlatformListenerNative, onLoggedOut)(JNIEnv *env, jobject self)
{ report(env, "onLoggedOut", ""); }
FN(platform_FenvimexPlatformListenerNative, onQueryFenvimexGames)(JNIEnv *env, jobject self, jobject games)
{ report(env, "onQueryFenvimexGames", "L", games); }

/* com.fenvimex.platform.social.SocialManagerListenerNative */
FN(platform_social_SocialManagerListenerNative, onLoginCompleted)(JNIEnv *env, jobject self, jobject manager, jobject result, jobject info)
{ report(env, "onLoginCompleted", "LLL", manager, result, info); }
FN(platform_social_SocialManagerListenerNative, onLogoutCompleted)(JNIEnv *env, jobject self, jobject manager, jobject result)
{ report(env, "onLogoutCompleted", "LL", manager, result); }
FN(platform_social_SocialManagerListenerNative, onUserInfoCompleted)(JNIEnv *env, jobject self, jobject manager, jobject result, jobject info)
{ report(env, "onUserInfoCompleted", "LLL", manager, result, info); }
FN(platform_social_SocialManagerListenerNative, onFriendListCompleted)(JNIEnv *env, jobject self, jobject manager, jobject result, jlong cursor, jobject infos)
{ report(env, "onFriendListCompleted", "LLJL", manager, result, cursor, infos); }
FN(platform_social_SocialManagerListenerNative, onPublishFeedCompleted)(JNIEnv *env, jobject self, jobject manager, jobject result)
{ report(env, "onPublishFeedCompleted", "LL", manager, result); }
FN(platform_social_SocialManagerListenerNative, onSendDirectMessageCompleted)(JNIEnv *env, jobject self, jobject manager, jobject result)
{ report(env, "onSendDirectMessageCompleted", "LL", manager, result); }

/* com.fenvimex.platform.iap.IapListenerNative */
FN(platform_iap_IapListenerNative, onSetupCompleted)(JNIEnv *env, jobject self, jobject result)
{ report(env, "onSetupCompleted", "L", result); }
FN(platform_iap_IapListenerNative, onSkuDetailCompleted)(JNIEnv *env, jobject self, jobject result, jobject details, jobject invalid)
{ report(env, "onSkuDetailCompleted", "LLL", result, details, invalid); }
FN(platform_iap_IapListenerNative, onQueryPurchasesCompleted)(JNIEnv *env, jobject self, jobject result, jobject purchases)
{ report(env, "onQueryPurchasesCompleted", "LL", result, purchases); }
FN(platform_iap_IapListenerNative, onPurchaseCompleted)(JNIEnv *env, jobject self, jobject result, jobject purchase)
{ report(env, "onPurchaseCompleted", "LL", result, purchase); }
FN(platform_iap_IapListenerNative, onConsumeCompleted)(JNIEnv *env, jobject self, jobject result, jobject purchase)
{ report(env, "onConsumeCompleted", "LL", result, purchase); }

/* com.fenvimex.nbframework.NBAndroid */
FN(nbframework_NBAndroid, onShowDialogFinished)(JNIEnv *env, jclass cls, jboolean ok)
{ report(env, "onShowDialogFinished", "Z", ok); }
FN(nbframework_NBAndroid, SetUITextDefaultSelectText)(JNIEnv *env, jclass cls, jstring popup, jstring cancel)
{ report(env, "SetUITextDefaultSelectText", "LL", popup, cancel); }
FN(nbframework_NBAndroid, SetUserInputResult)(JNIEnv *env, jclass cls, jstring body, jboolean isSingle)
{ report(env, "SetUserInputResult", "LZ", body, isSingle); }
FN(nbframework_NBAndroid, onLocationChanged)(JNIEnv *env, jclass cls, jdouble latitude, jdouble longitude)
{ report(env, "onLocationChanged", "DD", latitude, longitude); }
FN(nbframework_NBAndroid, onLocationFailed)(JNIEnv *env, jclass cls, jstring description)
{ report(env, "onLocationFailed", "L", description); }
FN(nbframework_NBAndroid, onQueryAddressBook)(JNIEnv *env, jclass cls, jint result, jint count)
{ report(env, "onQueryAddressBook", "II", result, count); }
FN(nbframework_NBAndroid, onSendSms)(JNIEnv *env, jclass cls, jint result)
{ report(env, "onSendSms", "I", result); }
FN(nbframework_NBAndroid, onSendEmail)(JNIEnv *env, jclass cls, jint result)
{ report(env, "onSendEmail", "I", result); }

/* com.fenvimex.nbframework.NBWebBrowserActivity */
FN(nbframework_NBWebBrowserActivity, onWebBrowserClosed)(JNIEnv *env, jclass cls)
{ report(env, "onWebBrowserClosed", ""); }

/* com.fenvimex.caesar.MovieManager */
FN(caesar_MovieManager, onMoviePlayerStart)(JNIEnv *env, jclass cls)
{ report(env, "onMoviePlayerStart", ""); }
FN(caesar_MovieManager, onMoviePlayerFinish)(JNIEnv *env, jclass cls)
{ report(env, "onMoviePlayerFinish", ""); }
BOOL_FN(caesar_MovieManager, onMovieOptionTouchSkip)(JNIEnv *env, jclass cls)
{ return answer(env, "onMovieOptionTouchSkip"); }

/* com.fenvimex.caesar.GoogleGameService */
BOOL_FN(caesar_GoogleGameService, GameServiceUsing)(JNIEnv *env, jclass cls)
{ return answer(env, "GameServiceUsing"); }
BOOL_FN(caesar_GoogleGameService, GameServiceDebug)(JNIEnv *env, jclass cls)
{ return answer(env, "GameServiceDebug"); }
FN(caesar_GoogleGameService, GameServiceLoginFailure)(JNIEnv *env, jclass cls)
{ report(env, "GameServiceLoginFailure", ""); }
FN(caesar_GoogleGameService, GameServiceLoginSuccess)(JNIEnv *env, jclass cls)
{ report(env, "GameServiceLoginSuccess", ""); }
FN(caesar_GoogleGameService, GameServiceClearAchievements)(JNIEnv *env, jclass cls)
{ report(env, "GameServiceClearAchievements", ""); }
FN(caesar_GoogleGameService, GameServiceLoadAchievement)(JNIEnv *env, jclass cls, jstring id)
{ report(env, "GameServiceLoadAchievement", "L", id); }

/* com.fenvimex.caesar.GameActivity */
BOOL_FN(caesar_GameActivity, AdjustUsing)(JNIEnv *env, jclass cls)
{ return answer(env, "AdjustUsing"); }
BOOL_FN(caesar_GameActivity, AdWordsUsing)(JNIEnv *env, jclass cls)
{ return answer(env, "AdWordsUsing"); }

/* com.fenvimex.caesar.GameRenderer */
FN(caesar_GameRenderer, GlueOnSurfaceCreated)(JNIEnv *env, jclass cls)
{ report(env, "GlueOnSurfaceCreated", ""); }
FN(caesar_GameRenderer, GlueOnSurfaceChanged)(JNIEnv *env, jclass cls, jint width, jint height)
{ report(env, "GlueOnSurfaceChanged", "II", width, height); }
FN(caesar_GameRenderer, GlueOnDrawFrame)(JNIEnv *env, jclass cls)
{ report(env, "GlueOnDrawFrame", ""); }
FN(caesar_GameRenderer, GlueOnTouchBegan)(JNIEnv *env, jclass cls, jint id, jfloat x, jfloat y)
{ report(env, "GlueOnTouchBegan", "IFF", id, x, y); }
FN(caesar_GameRenderer, GlueOnTouchMoved)(JNIEnv *env, jclass cls, jint id, jfloat x, jfloat y)
{ report(env, "GlueOnTouchMoved", "IFF", id, x, y); }
FN(caesar_GameRenderer, GlueOnTouchEnded)(JNIEnv *env, jclass cls, jint id, jfloat x, jfloat y)
{ report(env, "GlueOnTouchEnded", "IFF", id, x, y); }
