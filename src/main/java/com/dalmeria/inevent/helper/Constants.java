package com.dalmeria.inevent.helper;

import com.dalmeria.inevent.R;

/**
 * 
 * Arquivo de inicialização: interface entre o compilador e o usuário.
 * Essas variáveis são usadas para manter a unidade nos projetos
 * Alterando aqui, altera em todos os pontos de uso
 * 
 */
public class Constants {

    /**
     * ÁREA DE NOMENCLATURA E VERSIONAR
     */
    public static final String PACKAGE_NAME = "us.inevent.apps.f8summit";
    public static final int DATABASE_CONFIG = R.raw.orm_config;
    public static final String DATABASE_NAME = "f8summit.db";
    public static final int VIDEO_PRESENTATION = 0;					//video de abertura do aplicativo

    /**
     * ÁREA DE BUILD DO APP
     */
    public static final boolean LIGHT = true;
    public static final int COMPANY_ID = 331;					//id da empresa no banco de dados.
    public static final int EVENT_ID = -1;		//id do evento vinculado ao app

    /**
     * ÁREA DE INFORMAÇÃO
     */
    public static final boolean HAS_ENROLL_INFORMATION = true;		//pagina de checkins e programações.
    public static final boolean HAS_VIDEO_PRESENTATION = false;		//usa video transcorrendo a abertura do app.
    public static final boolean HAS_MARKETPLACE_SEARCHTOOL = true;
    public static final boolean EXPORT_WHITELABEL = true;
    public static final boolean HAS_LINKEDIN = true;
    public static final boolean HAS_FACEBOOK = true;
    public static final boolean SHARE_BEFORE_EVENT = true;
    public static final boolean LOGO_AS_BACKGROUND = true;
    public static final boolean HAS_SPLASH_IMAGE = true;			//imagem de opening.

    /**
     * ÁREA DE MODULOS
     */
    public static final boolean MODULES_ATTENDEE_SCHEDULE = true;
    public static final boolean MODULES_ATTENDEE_SCHEDULE_PRESENCE = true;
    public static final boolean MODULES_ATTENDEE_SCHEDULE_COMMENTS = true;
    public static final boolean MODULES_ATTENDEE_SCHEDULE_FEEDBACK = true;
    public static final boolean MODULES_ATTENDEE_SCHEDULE_MATERIAL = false;
    public static final boolean MODULES_ATTENDEE_SCHEDULE_QUIZZES = true;
    public static final boolean MODULES_ATTENDEE_SCHEDULE_QUESTION = true;
    public static final boolean MODULES_ATTENDEE_NOTIFICATIONS = true;
    public static final boolean MODULES_ATTENDEE_PEOPLE = true;
    public static final boolean MODULES_MARKETPLACE = true;
    public static final boolean MODULES_SPEAKERS = true;
	
	/**
     * ÁREA DE ARGUMENTOS FIXOS (não alterar!)
     */
	public final static int FRAGMENT_EVENT_INFO		= 0;
	public final static int FRAGMENT_NOTIFICATIONS	= 1;
	public final static int FRAGMENT_SCHEDULE 		= 2;
	public final static int FRAGMENT_PEOPLE 		= 3;
	public final static int FRAGMENT_SPEAKERS 		= 4;
	public final static int FRAGMENT_SETTINGS 		= 5;
	public final static int FRAGMENT_NEWS 			= 6;
	public final static int API_LIMIT 				= 25;
	public final static int INTENT_UPLOAD_FOTOS_REQUEST = 91890;
	public final static int IS_STAFF = 6;
	
	public final static int FOR_REFRESH						= 1;
	public final static int FOR_REFRESH_OK					= 100;
	public final static int FOR_SELECTION_LECTURE			= 2;
	public final static int FOR_SELECTION_LECTURE_OK		= 101;
	public final static int FOR_SELECTION_PEOPLE			= 3;
	public final static int FOR_SELECTION_PEOPLE_OK 		= 102;
	public final static int FOR_SEND_MESSAGE 				= 4;
	public final static int FOR_SEND_MESSAGE_OK 			= 103;
	public final static int FOR_LINKEDIN_LINKAGE 			= 5;
	public final static int FOR_LINKEDIN_LINKAGE_OK 		= 105;
	
	public final static int ENROLLMENT_NOT_ENROLLED			= -1;
	public final static int ENROLLMENT_NOT_APPROVED 		= 0;
	public final static int ENROLLMENT_APPROVED 			= 1;

	public final static int MESSAGE_EVENT 			= 0;
	public final static int MESSAGE_ACTIVITY 		= 1;
	public final static int MESSAGE_PERSON 			= 2;
}
