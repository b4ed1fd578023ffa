/*
 * Manages users, applications and profiles in an LDAP directory through JNDI for a
 * self-registration flow. Each instance binds one long-lived DirContext to the main server using
 * service credentials that are held in a static object and loaded once. Every write and most
 * main-server reads go through that context. Reads against a second "authenticated users" server
 * open a fresh anonymous context per call. Users are entries keyed by uid under one base,
 * applications are groupOfUniqueNames entries under another base, and profiles are
 * groupOfUniqueNames children of an application; membership is stored as the user's DN in the
 * profile's uniqueMember. New users are created locked with pwdReset TRUE, alterarSenha unlocks
 * them and clears the flag, and callers should end with fecharRecurso.
 */
package br.com.obletor.sicdu.core.ldap.main;

import br.com.obletor.sicdu.core.ldap.Atributos;
import br.com.obletor.sicdu.core.ldap.LdapAutoCadastroProperties;
import br.com.obletor.sicdu.core.ldap.exception.LdapManagerException;
import br.com.obletor.sicdu.core.ldap.exception.PerfilVinculadoException;
import br.com.obletor.sicdu.core.ldap.exception.UsuarioVinculadoCnpjException;
import br.com.obletor.sicdu.core.ldap.node.AplicacaoType;
import br.com.obletor.sicdu.core.ldap.node.PerfilType;
import br.com.obletor.sicdu.core.ldap.node.UsuarioType;
import br.com.obletor.sicdu.core.ldap.seguranca.LdapCredencialAutoCadastro;
import br.com.obletor.sicdu.core.ldap.util.ObjectUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

import org.apache.log4j.Logger;

public class RepositorioAutoCadastro {

	private static Logger log = Logger.getLogger(RepositorioAutoCadastro.class);
	/**
	 * Base DN of the user tree on the main server; getUsuarioDN puts the uid RDN in front of it,
	 * and every main-server user search starts here.
	 */
	private String usuarioOu;
	/**
	 * Base DN of the users on the second server, used only through anonymous contexts built from
	 * hostnameAutenticado and portAutenticado.
	 */
	private String usuarioAutenticadoOu;

	/**
	 * Base DN of the application entries on the main server; a profile DN is
	 * cn=profile,cn=application followed by this value.
	 */
	private String aplicacaoOu;
	/**
	 * Counterpart of aplicacaoOu on the second server, read by the Autenticado lookups and by the
	 * methods that list applications for a login.
	 */
	private String aplicacaoOuUsuarioAutenticado;

	/**
	 * Bound with the service credentials in the constructor and shared by every write and
	 * main-server read of this instance; it stays open until fecharRecurso closes it.
	 */
	private DirContext context;

	/**
	 * Host and port of the main server; isUsuarioValido and isUsuarioCadastrado open extra
	 * short-lived contexts against them besides the shared one.
	 */
	private String hostname;

	/**
	 * Host and port of the second server; no context is kept for it, each method that needs it
	 * opens an anonymous one and closes it.
	 */
	private String hostnameAutenticado;

	private int port;

	private int portAutenticado;
	
	/**
	 * Static, so the first instance built loads the service credentials and every later instance
	 * reuses them; CDU_USUARIO also identifies the entry that recuperarUsuarioArvore leaves out.
	 */
	private static LdapCredencialAutoCadastro credencial;

	/**
	 * Loads the credentials if needed, reads hosts, ports and base DNs from the properties, then
	 * binds the shared context. A missing or non-numeric port makes Integer.parseInt throw, and
	 * any failure, including a refused bind, is printed and rethrown as LdapManagerException, so a
	 * constructed instance always has an open context.
	 */
	public RepositorioAutoCadastro() throws LdapManagerException {
		try {
			// Only the first construction fills the static credential; later instances skip
			// straight to reading the properties.
			if(credencial == null){
				credencial = new LdapCredencialAutoCadastro();
				credencial.inicializarValores();
			}
			
			
			String username = credencial.CDU_USUARIO;
			String password = credencial.CDU_PASSWORD;
			hostname = LdapAutoCadastroProperties.getValor("ldap.servico.host");
			port = Integer.parseInt(LdapAutoCadastroProperties.getValor("ldap.servico.porta"));

			usuarioOu = LdapAutoCadastroProperties.getValor("ldap.usuario.ou");
			usuarioAutenticadoOu = LdapAutoCadastroProperties.getValor("ldap.usuario.autenticado.ou");

			aplicacaoOu = LdapAutoCadastroProperties.getValor("ldap.aplicacao.ou");
			aplicacaoOuUsuarioAutenticado = LdapAutoCadastroProperties.getValor("ldap.aplicacao.autenticado.ou");

			// The service username is non-empty, so getInitialContext uses simple authentication
			// here; an empty one would silently produce an anonymous context that cannot write.
			context = getInitialContext(hostname, port, username, password);
			hostnameAutenticado = LdapAutoCadastroProperties.getValor("ldap.servico.host.autenticado");
			portAutenticado = Integer.parseInt(LdapAutoCadastroProperties.getValor("ldap.servico.porta.autenticado"));
		} catch (Exception e) {
			e.printStackTrace();
			throw new LdapManagerException(e);
		}
	}

	/**
	 * Cadastra o usuario no ldap, deixando-o bloqueado e com pwdReset ativo.
	 * 
	 * @param atributos
	 *            atributos do usuario a ser cadastrado na base do ldap.
	 * @throws LdapManagerException
	 *             exception não tratada.
	 * @throws UsuarioVinculadoCnpjException
	 *             caso ja exista usuario com o mesmo CNPJ e CPF.
	 * @see UsuarioType
	 */
	public void adicionarUsuario(Atributos atributos) throws LdapManagerException, UsuarioVinculadoCnpjException {

		// Everything sent to createSubcontext is assembled in this container, and nothing is
		// written until the duplicate and uid checks below have passed.
		Attributes container = new BasicAttributes();
		String username = atributos.get("uid");

		// Avalia se o usuario já não esta vinculado a este cnpj
		Atributos atributo = new Atributos();
		// The duplicate check searches by CNPJ and CPF together: montaFiltroUsuario ANDs the
		// non-empty ones, so with both set only an entry matching both counts, and with just one
		// set any entry sharing that value blocks the registration.
		atributo.put(Atributos.CNPJ, atributos.get(Atributos.CNPJ));
		atributo.put(Atributos.CPF, atributos.get(Atributos.CPF));

		List<UsuarioType> usuarioVinculoCnpj = null;
		// With both values empty no search runs; montaFiltroUsuario would otherwise return (&),
		// which matches every user, and the registration would be refused whenever any user
		// exists.
		if (!ObjectUtil.stringIsEmpty(atributos.get(Atributos.CNPJ)) || !ObjectUtil.stringIsEmpty(atributos.get(Atributos.CPF))) {
			usuarioVinculoCnpj = recuperarUsuario(atributo);
		}
		// A null result (no search made) or an empty list lets the registration go on.
		if (usuarioVinculoCnpj != null && !usuarioVinculoCnpj.isEmpty()) {
			throw new UsuarioVinculadoCnpjException("Usuário já vinculado a este CNPJ");
		}

		// The uid check comes after the duplicate search, so input lacking uid but repeating a
		// CNPJ/CPF pair reports the duplicate first.
		if (username == null) {
			throw new LdapManagerException("não foi encontrado o atributo uid, ele é obrigatorio para o cadastramento de usuario.");
		}

		Attribute objClasses = new BasicAttribute("objectClass");
		// Object classes supplied by the caller replace the defaults entirely; only when none are
		// supplied does the entry get the five classes below.
		if (!atributos.getObjectsClass().isEmpty()) {
			for (String className : atributos.getObjectsClass()) {
				objClasses.add(className);
			}
		} else {
			objClasses.add("top");
			objClasses.add("person");
			objClasses.add("organizationalPerson");
			objClasses.add("inetOrgPerson");
			objClasses.add("usuarioGeral");
		}

		container.put(objClasses);

		Attribute atr = null;
		// Each key becomes a single-valued attribute, so CNPJ and CPF from the same map are stored
		// along with the rest.
		for (String chave : atributos.keySet()) {
			atr = new BasicAttribute(chave, atributos.get(chave));
			container.put(atr);
		}

		try {

			// The entry has to exist before lockUsuario and flag, since both modify it by DN; if
			// either of them fails, the entry created here stays in the tree while the call still
			// ends in LdapManagerException.
			this.context.createSubcontext(getUsuarioDN(username), container);
			log.info("## Usuário  " + username + " cadastrado na arvore.");
			// Lock first, then pwdReset TRUE: the new account stays locked and marked for reset
			// until alterarSenha reverses both.
			lockUsuario(username);
			flag("TRUE", username);
			log.info("## Usuário  " + username + " cadastrado com sucesso.");
		} catch (NamingException ne) {
			ne.printStackTrace();
			System.out.println("Usuario Erro Naming Exception " + ne.getMessage());
			throw new LdapManagerException("Estrutura nao encontrada.", ne);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Usuario Erro Exception " + e.getMessage());
			throw new LdapManagerException("Estrutura nao encontrada.", e);
		}

	}

	/**
	 * Replaces pwdReset on the user's entry with the given text; this class passes TRUE after
	 * creation and FALSE after a password change. Failures propagate as NamingException, not
	 * wrapped.
	 */
	public void flag(String flag, String nomeUsuario) throws NamingException {
		Attribute attrPwdReset = new BasicAttribute("pwdReset", flag);
		ModificationItem item = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attrPwdReset);
		context.modifyAttributes(getUsuarioDN(nomeUsuario), new ModificationItem[] { item });
	}

	/**
	 * Uses REPLACE so a fixed value overwrites any earlier lock time instead of being added as a
	 * second value.
	 */
	public void lockUsuario(String nomeUsuario) throws NamingException {

		Attribute attrPwdLocket = new BasicAttribute("pwdAccountLockedTime", "000001010000Z");
		ModificationItem item = null;
		item = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attrPwdLocket);
		context.modifyAttributes(getUsuarioDN(nomeUsuario), new ModificationItem[] { item });
		log.info("## Usuário  " + nomeUsuario + " Bloqueado.");
	}

	/**
	 * REPLACE with a value-less attribute deletes pwdAccountLockedTime; LDAP ignores that replace
	 * when the attribute is absent, so unlocking an unlocked user does not fail.
	 */
	public void unlockUsuario(String nomeUsuario) throws NamingException {

		Attribute attr = new BasicAttribute("pwdAccountLockedTime");
		ModificationItem item = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attr);
		context.modifyAttributes(getUsuarioDN(nomeUsuario), new ModificationItem[] { item });
		log.info("## Usuário  " + nomeUsuario + " Desbloqueado.");
	}

	/**
	 * Sends every map entry as a REPLACE in one modify request, which LDAP applies as a whole or
	 * not at all; attributes not in the map are left untouched. Any failure is rethrown without
	 * its cause.
	 */
	public void alterarAtributos(UsuarioType usuarioType) throws LdapManagerException {

		// Sized to the map so the index i fills every slot exactly once as the key loop runs.
		ModificationItem[] mods = new ModificationItem[usuarioType.getAtributos().size()];

		Attribute atr = null;
		int i = 0;
		for (String chave : usuarioType.getAtributos().keySet()) {
			atr = new BasicAttribute(chave, usuarioType.getAtributos().get(chave));
			mods[i] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, atr);
			i++;
		}

		try {
			context.modifyAttributes(getUsuarioDN(usuarioType.getNome()), mods);
		} catch (Exception e) {
			throw new LdapManagerException("Não foi possivel alterar os atributos do usuario " + usuarioType.getNome());
		}
	}

	/**
	 * Replaces the given attributes, then rebuilds profile membership: every membership currently
	 * found on the main server is removed before each profile listed in usuarioType is added, so a
	 * profile present in both ends up removed and added again. The attribute change is already
	 * written if the membership lookup then fails.
	 */
	public void alterarUsuario(UsuarioType usuarioType) throws LdapManagerException {

		try {
			ModificationItem[] mods = new ModificationItem[usuarioType.getAtributos().size()];

			Attribute atr = null;
			int i = 0;
			for (String chave : usuarioType.getAtributos().keySet()) {
				atr = new BasicAttribute(chave, usuarioType.getAtributos().get(chave));
				mods[i] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, atr);
				i++;
			}

			context.modifyAttributes(getUsuarioDN(usuarioType.getNome()), mods);

			// removendo aplicacao e perfil do usuario
			Atributos atributo = new Atributos();
			atributo.put(Atributos.LOGIN, usuarioType.getNome());
			// recuperarUsuarioAplicacao yields null on any lookup error, and the branch below
			// reports that as user not found.
			List<UsuarioType> listUsuarioType = recuperarUsuarioAplicacao(atributo);

			UsuarioType _usuarioType = null;

			if (listUsuarioType != null && !listUsuarioType.isEmpty()) {
				_usuarioType = listUsuarioType.get(0);
			} else {
				throw new LdapManagerException("Usuario " + usuarioType.getNome() + " nao encontrado, ou nao e valido.");
			}

			// desvinculando dos perfis atuais
			if (_usuarioType.getAplicacaoes() != null) {
				// Memberships to remove come from the directory, not from the argument, so
				// profiles the caller does not know about are cleared too; the first removal that
				// fails stops the loop and leaves the rest in place.
				for (AplicacaoType aplicacaoType : _usuarioType.getAplicacaoes()) {
					for (PerfilType perfilType : aplicacaoType.getPerfis()) {
						removerUsuarioDoPerfil(aplicacaoType.getNome(), perfilType.getNome(), usuarioType.getNome());
					}
				}
			}

			// vinculando a um perfil
			if (usuarioType.getAplicacaoes() != null) {
				// Profiles are attached by application and profile name through
				// adicionarUsuarioAoPerfil, one modify per profile, after all removals are done.
				for (AplicacaoType aplicacaoType : usuarioType.getAplicacaoes()) {

					for (PerfilType perfilType : aplicacaoType.getPerfis()) {
						adicionarUsuarioAoPerfil(aplicacaoType.getNome(), perfilType.getNome(), usuarioType.getNome());
					}

				}
			}
		} catch (NamingException e) {
			throw new LdapManagerException("Usuario " + usuarioType.getNome() + " nao encontrado, ou nao e valido.", e);
		}
	}

	/**
	 * Does the same work as alterarUsuario: attribute replace, removal of every membership found
	 * in the directory, then addition of the requested profiles.
	 */
	public void modificarUsuario(UsuarioType usuarioType) throws LdapManagerException {

		try {
			ModificationItem[] mods = new ModificationItem[usuarioType.getAtributos().size()];

			Attribute atr = null;
			int i = 0;
			for (String chave : usuarioType.getAtributos().keySet()) {
				atr = new BasicAttribute(chave, usuarioType.getAtributos().get(chave));
				mods[i] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, atr);
				i++;
			}

			context.modifyAttributes(getUsuarioDN(usuarioType.getNome()), mods);

			// removendo aplicacao e perfil do usuario
			Atributos atributo = new Atributos();
			atributo.put(Atributos.LOGIN, usuarioType.getNome());
			List<UsuarioType> listUsuarioType = recuperarUsuarioAplicacao(atributo);
			UsuarioType _usuarioType = null;
			if (listUsuarioType != null && !listUsuarioType.isEmpty()) {
				_usuarioType = listUsuarioType.get(0);
			} else {
				throw new LdapManagerException("Usuario " + usuarioType.getNome() + " nao encontrado, ou nao e valido.");
			}
			if (_usuarioType.getAplicacaoes() != null) {
				for (AplicacaoType aplicacaoType : _usuarioType.getAplicacaoes()) {
					for (PerfilType perfilType : aplicacaoType.getPerfis()) {
						removerUsuarioDoPerfil(aplicacaoType.getNome(), perfilType.getNome(), usuarioType.getNome());
					}
				}
			}

			// vinculando a um perfil
			if (usuarioType.getAplicacaoes() != null) {
				for (AplicacaoType aplicacaoType : usuarioType.getAplicacaoes()) {

					for (PerfilType perfilType : aplicacaoType.getPerfis()) {
						adicionarUsuarioAoPerfil(aplicacaoType.getNome(), perfilType.getNome(), usuarioType.getNome());
					}
				}
			}
		} catch (NamingException e) {
			throw new LdapManagerException("Usuario " + usuarioType.getNome() + " nao encontrado, ou nao e valido.", e);
		}
	}

	/**
	 * Unlocks first, then replaces the supplied attributes, then sets pwdReset to FALSE. If the
	 * replace fails, the account is already unlocked while pwdReset keeps its old value; any
	 * NamingException is reported as user not found.
	 */
	public void alterarSenha(UsuarioType usuarioType) throws LdapManagerException {

		try {
			unlockUsuario(usuarioType.getNome());
			ModificationItem[] mods = new ModificationItem[usuarioType.getAtributos().size()];

			Attribute atr = null;
			int i = 0;
			for (String chave : usuarioType.getAtributos().keySet()) {
				atr = new BasicAttribute(chave, usuarioType.getAtributos().get(chave));
				mods[i] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, atr);
				i++;
			}
			context.modifyAttributes(getUsuarioDN(usuarioType.getNome()), mods);
			flag("FALSE", usuarioType.getNome());
		} catch (NamingException e) {
			throw new LdapManagerException("Usuario " + usuarioType.getNome() + " nao encontrado, ou nao e valido.", e);
		}
	}

	/**
	 * Deletes the user entry and then detaches its DN from every profile that still lists it.
	 */
	public void excluirUsuario(UsuarioType usuarioType) throws LdapManagerException {

		try {
			Atributos atributo = new Atributos();
			// The login is looked up first so the rest uses the stored entry, whose login
			// montaAtributosRetorno lowercases; when nothing matches, the argument is used as
			// given.
			atributo.put(Atributos.LOGIN, usuarioType.getAtributos().get(Atributos.LOGIN));
			List<UsuarioType> listaUsuario = recuperarUsuario(atributo);

			if(listaUsuario != null && listaUsuario.size() > 0) {
				usuarioType = listaUsuario.get(0);
			}

			// The entry is removed before memberships are read; recuperarAplicacoUsuario matches
			// uniqueMember by the DN string, so groups referring to the removed entry are still
			// found.
			context.destroySubcontext(getUsuarioDN(usuarioType.getAtributos().get(Atributos.LOGIN)));
			usuarioType = recuperarAplicacoUsuario(usuarioType);

			// desvinculando o usuario excluido de todos os perfis
			if (!usuarioType.getAplicacaoes().isEmpty()) {
				for (AplicacaoType aplicacaoType : usuarioType.getAplicacaoes()) {
					for (PerfilType perfilType : aplicacaoType.getPerfis()) {
						try {
							// Each removal failure is ignored so one bad profile does not stop the
							// others; the user entry is already gone at this point.
							removerUsuarioDoPerfil(aplicacaoType.getNome(), perfilType.getNome(), usuarioType.getAtributos().get(Atributos.LOGIN));
						} catch (Exception e) {
						}
					}
				}
			}
		} catch (NameNotFoundException e) {
			throw new LdapManagerException("Usuario " + usuarioType.getNome() + " Nao encontrado.", e);

		} catch (NamingException e) {

			throw new LdapManagerException("Estrutura nao encontrada.", e);
		}
	}

	/**
	 * Recupera o usuario e suas aplicações/perfis no ldap de usuarios
	 * autenticados.
	 * 
	 * @param atributo
	 *            Atributos contendo o login do usuario a ser consultado no ldap.
	 * @return Lista com o usuario populado, ou null caso ele não tenha
	 *         aplicações.
	 * @throws LdapManagerException
	 *             caso o usuario não seja encontrado, ou em erro do diretorio.
	 * @see UsuarioType
	 */
	public List<UsuarioType> recuperarUsuarioAutenticado(Atributos atributo) throws LdapManagerException {
		// Result stays null unless memberships are found, which the javadoc documents as the
		// no-applications case.
		UsuarioType usuarioType = null;
		List<UsuarioType> usuariosTypes = null;
		DirContext contextAutenticado = null;

		try {

			// The login is DN-escaped for the entry name, so a login like a,b becomes uid=a\,b and
			// stays a single RDN.
			String entryDN = "uid=" + escapeDN(atributo.get(Atributos.LOGIN)) + "," + getUsuarioAutenticadoDN();

			NamingEnumeration results = null;

			SearchControls search = new SearchControls();

			search.setSearchScope(SearchControls.SUBTREE_SCOPE);

			// A separate anonymous context to the second server; the finally block closes it
			// whatever happens.
			contextAutenticado = getInitialContextAnonimo(hostnameAutenticado, String.valueOf(portAutenticado));
			// Subtree scope based at the user's own DN returns that entry; if more than one entry
			// comes back, the last one's attributes win.
			results = contextAutenticado.search(entryDN, "(&(objectclass=*))", search);

			usuarioType = new UsuarioType();

			while (results.hasMore()) {

				SearchResult searchResult = (SearchResult) results.next();

				Attributes attributes = searchResult.getAttributes();

				Atributos atributoRetorno = montaAtributosRetorno(attributes);

				usuarioType.setAtributos(atributoRetorno);
			}

			// 2 - Recupera as plicações que o usuario faz parte.
			entryDN = getAplicacaoDNUsuarioAutenticado();

			// Escaped twice on purpose: escapeDN for DN syntax, then escapeFiltro for filter
			// syntax, so a,b ends up as uid=a\5c,b inside the filter and its backslash is not read
			// as a filter escape.
			String uniqueMember = escapeFiltro("uid=" + escapeDN(atributo.get(Atributos.LOGIN)) + "," + getUsuarioAutenticadoDN());
			results = null;

			search = new SearchControls();

			search.setSearchScope(SearchControls.SUBTREE_SCOPE);

			results = contextAutenticado.search(entryDN, "(&(objectClass=*)(uniqueMember=" + uniqueMember + "))", search);

			String perfilNome = null;
			String aplicacaoNome = null;

			AplicacaoType aplicacaoType = null;
			PerfilType perfilType = null;

			Map<String, AplicacaoType> mAplicao = new HashMap<String, AplicacaoType>();

			while (results.hasMore()) {

				SearchResult searchResult = (SearchResult) results.next();

				Attributes attributes = searchResult.getAttributes();

				Attribute attr = attributes.get("cn");
				// nome relativo "cn=<perfil>,cn=<aplicacao>": pega o que vem depois de ",cn="
				aplicacaoNome = searchResult.getName().substring(searchResult.getName().indexOf(",") + 4, searchResult.getName().length());
				perfilNome = (String) attr.get();

				// SICDU memberships are kept apart: the profile name goes into Tipo Usuario and
				// the map entry is replaced each time, so with several SICDU profiles only the
				// last one returned survives in both places.
				if (aplicacaoNome.equals("SICDU")) {
					usuarioType.getAtributos().put("Tipo Usuario", perfilNome);
					perfilType = new PerfilType();
					perfilType.setNome(perfilNome);

					aplicacaoType = new AplicacaoType();
					aplicacaoType.setPerfis(new ArrayList<PerfilType>());
					aplicacaoType.getPerfis().add(perfilType);
					aplicacaoType.setNome("SICDU");

					mAplicao.put("SICDU", aplicacaoType);
					continue;
				}

				// Other applications are grouped by name, so two profiles of the same application
				// end up in one AplicacaoType holding two PerfilType entries.
				if (mAplicao.containsKey(aplicacaoNome)) {

					perfilType = new PerfilType();
					perfilType.setNome(perfilNome);
					mAplicao.get(aplicacaoNome).getPerfis().add(perfilType);

				} else {

					aplicacaoType = new AplicacaoType();
					perfilType = new PerfilType();
					perfilType.setNome(perfilNome);
					aplicacaoType.setNome(aplicacaoNome);

					aplicacaoType.setPerfis(new ArrayList<PerfilType>());
					aplicacaoType.getPerfis().add(perfilType);

					mAplicao.put(aplicacaoNome, aplicacaoType);
				}
			}
			// The list is built only when at least one membership exists, so a user found without
			// groups still yields null.
			if (!mAplicao.isEmpty()) {
				usuarioType.setAplicacaoes(new ArrayList<AplicacaoType>());
				usuarioType.getAplicacaoes().addAll(mAplicao.values());
				usuariosTypes = new ArrayList<UsuarioType>();
				usuariosTypes.add(usuarioType);
			}

		} catch (Exception e) {
			// A missing base DN, meaning no such user, maps to the MN055 code and message; any
			// other error becomes a generic LdapManagerException.
			if (e instanceof NameNotFoundException) {
				System.out.println("recuperarUsuarioAutenticado DEBUG ERRO --> " + e.toString());
				throw new LdapManagerException("MN055", "Dados inválidos. Favor verificar e corrigir.", e);
			}
			throw new LdapManagerException("Erro ao recuperar o usuario autenticado.", e);
		} finally {
			fecharContexto(contextAutenticado);
		}

		return usuariosTypes;

	}

	/**
	 * Main-server counterpart of recuperarUsuarioAutenticado, using the shared context and a fixed
	 * set of returned attributes. Unlike that method it returns a one-element list even when the
	 * user has no memberships, while any error, a missing user included, is only printed and
	 * leaves the result null.
	 */
	public List<UsuarioType> recuperarUsuarioAplicacao(Atributos atributo) throws LdapManagerException {
		UsuarioType usuarioType = null;
		List<UsuarioType> usuariosTypes = null;

		try {

			String entryDN = getUsuarioDN(atributo.get(Atributos.LOGIN));

			NamingEnumeration results = null;

			SearchControls search = new SearchControls();

			search.setSearchScope(SearchControls.SUBTREE_SCOPE);

			// Only these attributes are requested; montaAtributosRetorno still fills its fixed
			// keys, with empty text for any not returned.
			String[] atributosRetorno = { Atributos.NIS, Atributos.LOGIN, Atributos.NOME_COMPLETO, Atributos.CPF, Atributos.DATA_NASCIMENTO, Atributos.CNPJ, "Tipo Usuario", Atributos.NOME_MAE, "modifyTimeStamp", "pwdAccountLockedTime", "CreateTimeStamp", "pwdAccountLockedTime" };
			search.setReturningAttributes(atributosRetorno);

			results = context.search(entryDN, "(&(objectclass=*))", search);

			usuarioType = new UsuarioType();

			while (results.hasMore()) {

				SearchResult searchResult = (SearchResult) results.next();

				Attributes attributes = searchResult.getAttributes();

				Atributos atributoRetorno = montaAtributosRetorno(attributes);

				usuarioType.setAtributos(atributoRetorno);
			}

			// 2 Recupera as plicações que o usuario faz parte.

			entryDN = getAplicacaoDN();

			// The filter value is the DN from getUsuarioDN, the same string
			// adicionarUsuarioAoPerfil stores in uniqueMember, so matches depend on both building
			// the DN the same way.
			String uniqueMember = escapeFiltro(getUsuarioDN(atributo.get(Atributos.LOGIN)));
			results = null;

			search = new SearchControls();

			search.setSearchScope(SearchControls.SUBTREE_SCOPE);

			results = context.search(entryDN, "(&(objectClass=*)(uniqueMember=" + uniqueMember + "))", search);

			String perfilNome = null;
			String aplicacaoNome = null;

			AplicacaoType aplicacaoType = null;
			PerfilType perfilType = null;

			Map<String, AplicacaoType> mAplicao = new HashMap<String, AplicacaoType>();

			while (results.hasMore()) {

				SearchResult searchResult = (SearchResult) results.next();

				Attributes attributes = searchResult.getAttributes();

				Attribute attr = attributes.get("cn");
				aplicacaoNome = searchResult.getName().substring(searchResult.getName().indexOf(",") + 4, searchResult.getName().length());
				perfilNome = (String) attr.get();

				// Same rule as on the second server: Tipo Usuario and the SICDU map entry end up
				// holding the last SICDU profile seen.
				if (aplicacaoNome.equals("SICDU")) {
					usuarioType.getAtributos().put("Tipo Usuario", perfilNome);
					perfilType = new PerfilType();
					perfilType.setNome(perfilNome);

					aplicacaoType = new AplicacaoType();
					aplicacaoType.setPerfis(new ArrayList<PerfilType>());
					aplicacaoType.getPerfis().add(perfilType);
					aplicacaoType.setNome("SICDU");

					mAplicao.put("SICDU", aplicacaoType);
					continue;
				}

				if (mAplicao.containsKey(aplicacaoNome)) {

					perfilType = new PerfilType();
					perfilType.setNome(perfilNome);
					mAplicao.get(aplicacaoNome).getPerfis().add(perfilType);

				} else {

					aplicacaoType = new AplicacaoType();
					perfilType = new PerfilType();
					perfilType.setNome(perfilNome);
					aplicacaoType.setNome(aplicacaoNome);

					aplicacaoType.setPerfis(new ArrayList<PerfilType>());
					aplicacaoType.getPerfis().add(perfilType);

					mAplicao.put(aplicacaoNome, aplicacaoType);
				}
			}
			// Applications are set only when some exist, but the user is returned either way.
			if (!mAplicao.isEmpty()) {
				usuarioType.setAplicacaoes(new ArrayList<AplicacaoType>());
				usuarioType.getAplicacaoes().addAll(mAplicao.values());
			}
			usuariosTypes = new ArrayList<UsuarioType>();
			usuariosTypes.add(usuarioType);

		} catch (Exception e) {

			System.out.println("recuperarUsuarioAutenticado DEBUG ERRO --> " + e.toString());

		}

		return usuariosTypes;

	}

	/**
	 * Fills usuarioType's application list from the main-server groups whose uniqueMember equals
	 * the user's DN, with one AplicacaoType per profile entry and no grouping, so an application
	 * with two profiles appears twice. Errors are printed and the argument is returned as it
	 * stands.
	 */
	public UsuarioType recuperarAplicacoUsuario(UsuarioType usuarioType) throws LdapManagerException {

		try {

			String entryDN = getAplicacaoDN();

			String uniqueMember = escapeFiltro(getUsuarioDN(usuarioType.getAtributos().get(Atributos.LOGIN)));
			NamingEnumeration results = null;

			SearchControls search = new SearchControls();

			search.setSearchScope(SearchControls.SUBTREE_SCOPE);

			results = context.search(entryDN, "(&(objectClass=*)(uniqueMember=" + uniqueMember + "))", search);

			AplicacaoType aplicacaoType = null;
			PerfilType perfilType = null;

			// The list is reset only after the search call succeeds; if the search throws, the
			// caller gets back whatever list the object already had, possibly null.
			usuarioType.setAplicacaoes(new ArrayList<AplicacaoType>());

			while (results.hasMore()) {

				SearchResult searchResult = (SearchResult) results.next();

				Attributes attributes = searchResult.getAttributes();

				Attribute attr = attributes.get("cn");

				aplicacaoType = new AplicacaoType();
				aplicacaoType.setNome(searchResult.getName().substring(searchResult.getName().indexOf(",") + 4, searchResult.getName().length()));

				perfilType = new PerfilType();
				perfilType.setNome((String) attr.get());

				aplicacaoType.setPerfis(new ArrayList<PerfilType>());
				aplicacaoType.getPerfis().add(perfilType);

				usuarioType.getAplicacaoes().add(aplicacaoType);
			}

		} catch (Exception e) {

			System.out.println("recuperarUsuarioAutenticado DEBUG ERRO --> " + e.toString());

		}

		return usuarioType;

	}

	/**
	 * Recupera os usuarios do primeiro nivel da arvore de usuarios do ldap,
	 * exceto o usuario de servico.
	 * 
	 * @param atributo
	 *            Atributos do usuario a ser consultado no ldap.
	 * @return Lista de usuarios populados com as informações encontradas.
	 * @throws LdapManagerException
	 *             exception não tratada.
	 * @see UsuarioType
	 */
	public List<UsuarioType> recuperarUsuarioArvore(Atributos atributo) throws LdapManagerException {
		// Starts empty, so the method returns a list, possibly empty, even when the search fails.
		List<UsuarioType> usuarios = new ArrayList<UsuarioType>();

		try {

			SearchControls search = new SearchControls();

			String filter = montaFiltroUsuario(atributo);

			// One-level scope returns only direct children of the user base, unlike the subtree
			// search in recuperarUsuario.
			search.setSearchScope(SearchControls.ONELEVEL_SCOPE);

			NamingEnumeration resultado = context.search(getUsuarioDN(), filter, search);

			Attributes attributes = null;
			UsuarioType usuarioType = null;
			// 1 - Recupera os dados do Usuario.
			while (resultado.hasMore()) {

				usuarioType = new UsuarioType();

				SearchResult searchResult = (SearchResult) resultado.next();

				attributes = searchResult.getAttributes();

				Atributos atributoRetorno = montaAtributosRetorno(attributes);

				usuarioType.setAtributos(atributoRetorno);

				attributes = searchResult.getAttributes();

				// Built from the lowercased login without escapeDN, for example uid=u1 followed by
				// the user base.
				String uniqueMember = "uid=" + usuarioType.getAtributos().get(Atributos.LOGIN) + "," + getUsuarioDN();

				usuarioType.setCn(uniqueMember);

				// Entries without the login attribute come back with empty login from
				// montaAtributosRetorno and are skipped.
				if(usuarioType.getAtributos().get(Atributos.LOGIN).equals("")){
					continue;
				}
				
				// The raw uid attribute is read here rather than the lowercased copy, so the
				// service-account comparison uses the stored case.
				Attribute atributeUid = attributes.get(Atributos.LOGIN);
				
				String uid = (String) atributeUid.get();
				
				String username = credencial.CDU_USUARIO;
				
				// getUserUID gives the service account's uid whether CDU_USUARIO is a DN or a bare
				// name: uid=svc,ou=x gives svc and svc gives svc; that entry is left out of the
				// result.
				if(getUserUID(username).equals(uid)){
					continue;
				}

				usuarios.add(usuarioType);
			}

		} catch (Exception e) {

			// Errors are printed and the users gathered so far are returned.
			System.out.println("recuperarUsuarioAutenticado DEBUG ERRO --> " + e.toString());
		}
		return usuarios;
	}

	/**
	 * Recupera usuarios do ldap a partir dos atributos informados, junto com
	 * o perfil de cada um no SICDU.
	 * 
	 * @param atributo
	 *            Atributos do usuario a ser consultado no ldap.
	 * @return Lista de usuarios populados com as informações encontradas.
	 * @throws LdapManagerException
	 *             exception não tratada.
	 * @see UsuarioType
	 */
	public List<UsuarioType> recuperarUsuario(Atributos atributo) throws LdapManagerException {
		// Starts empty so a search without matches yields an empty list, which adicionarUsuario
		// reads as no duplicate.
		List<UsuarioType> usuarios = new ArrayList<UsuarioType>();

		try {

			SearchControls search = new SearchControls();

			String filter = montaFiltroUsuario(atributo);

			// Subtree scope, so users nested below the base are found as well.
			search.setSearchScope(SearchControls.SUBTREE_SCOPE);

			log.info("#### Consultando com o filtro : " + filter);

			String[] atributosRetorno = { Atributos.NIS, Atributos.LOGIN, Atributos.NOME_COMPLETO, Atributos.CPF, Atributos.DATA_NASCIMENTO, Atributos.CNPJ, "Tipo Usuario", Atributos.NOME_MAE, "modifyTimeStamp", "pwdAccountLockedTime", "CreateTimeStamp" };

			search.setReturningAttributes(atributosRetorno);
			NamingEnumeration resultado = context.search(getUsuarioDN(), filter, search);

			Attributes attributes = null;
			UsuarioType usuarioType = null;
			// 1 - Recupera os dados do Usuario.
			while (resultado.hasMore()) {

				log.info("#### Usuarios Encontrados");
				usuarioType = new UsuarioType();

				SearchResult searchResult = (SearchResult) resultado.next();

				attributes = searchResult.getAttributes();

				log.info("#### Montando Atributos de Retorno");
				Atributos atributoRetorno = montaAtributosRetorno(attributes);

				usuarioType.setAtributos(atributoRetorno);

				// Entries lacking the login attribute read back with empty login and are dropped.
				if(usuarioType.getAtributos().get(Atributos.LOGIN).equals("")){
					continue;
				}

				log.info("#### Login: " + usuarioType.getAtributos().get(Atributos.LOGIN));

				usuarios.add(usuarioType);
			}

			// Second pass: for each user, a search under the SICDU application entry finds the
			// profiles listing its DN; the first match becomes Tipo Usuario and cn is set to that
			// DN. Users with no SICDU profile stay in the list without that key.
			for (UsuarioType _usuarioType : usuarios) {
				
				System.out.println("#### Verificando o vinculo com SICDU: " + _usuarioType.getAtributos().get(Atributos.LOGIN));
				log.info("#### Verificando o vinculo com SICDU: " + _usuarioType.getAtributos().get(Atributos.LOGIN));

				String entryDN = "cn=SICDU," + getAplicacaoDN();

				String uniqueMember = getUsuarioDN(_usuarioType.getAtributos().get(Atributos.LOGIN));
				resultado = null;

				search = new SearchControls();
				search.setSearchScope(SearchControls.SUBTREE_SCOPE);
				log.info("#### Consulta:(&(objectClass=*)(uniqueMember=" + uniqueMember + "))");
				System.out.println("#### Consulta: (&(objectClass=*)(uniqueMember=" + uniqueMember + "))");
				// Only the filter value is escaped; the plain uniqueMember string is what is
				// logged and stored as cn.
				resultado = context.search(entryDN, "(&(objectClass=*)(uniqueMember=" + escapeFiltro(uniqueMember) + "))", search);

				String perfilSicdu = null;

				if (resultado.hasMore()) {
					SearchResult searchResult = (SearchResult) resultado.next();
					attributes = searchResult.getAttributes();

					Attribute attr = attributes.get("cn");
					perfilSicdu = (String) attr.get();
					_usuarioType.getAtributos().put("Tipo Usuario", perfilSicdu);
					_usuarioType.setCn(uniqueMember);
				} else {
					
					System.out.println("#### O usuario " + _usuarioType.getAtributos().get(Atributos.LOGIN)  + " nao tem perfil no SICDU");
					System.out.println("#### O usuario " + _usuarioType.getAtributos().get(Atributos.LOGIN)  + " nao tem perfil no SICDU");
					
				}
			}

		} catch (NamingException e) {
			throw new LdapManagerException("Erro ao consultar os usuarios.", e);
		} catch (Exception e) {

			// Directory errors were mapped above; any other exception is printed and the partly
			// built list is returned.
			System.out.println("###  ERROR --> " + e.getMessage());

		}
		return usuarios;
	}

	/**
	 * Copies a fixed list of attributes into a new Atributos, taking the first value of each and
	 * storing empty text when one is absent; the login is lowercased, so a stored U1 reads back as
	 * u1. If a value is not a String, the exception is printed and the keys copied so far are
	 * returned.
	 */
	private Atributos montaAtributosRetorno(Attributes attributes) {
		Atributos atributo = new Atributos();

		try {
			Attribute attribute = attributes.get(Atributos.CNPJ);
			atributo.put(Atributos.CNPJ, attribute != null ? (String) attribute.get() : "");

			attribute = attributes.get(Atributos.CPF);
			atributo.put(Atributos.CPF, attribute != null ? (String) attribute.get() : "");

			attribute = attributes.get(Atributos.DATA_NASCIMENTO);
			atributo.put(Atributos.DATA_NASCIMENTO, attribute != null ? (String) attribute.get() : "");

			attribute = attributes.get(Atributos.LOGIN);
			atributo.put(Atributos.LOGIN, attribute != null ? ((String) attribute.get()).toLowerCase() : "");

			attribute = attributes.get(Atributos.NIS);
			atributo.put(Atributos.NIS, attribute != null ? (String) attribute.get() : "");

			attribute = attributes.get(Atributos.NOME_COMPLETO);
			atributo.put(Atributos.NOME_COMPLETO, attribute != null ? (String) attribute.get() : "");

			attribute = attributes.get(Atributos.NOME_MAE);
			atributo.put(Atributos.NOME_MAE, attribute != null ? (String) attribute.get() : "");

			attribute = attributes.get("modifyTimeStamp");
			atributo.put("modifyTimeStamp", attribute != null ? (String) attribute.get() : "");

			attribute = attributes.get("pwdAccountLockedTime");
			atributo.put("pwdAccountLockedTime", attribute != null ? (String) attribute.get() : "");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return atributo;

	}

	/**
	 * Builds an AND filter with one clause per non-empty criterion, in a fixed order, each value
	 * passed through escapeFiltro. An Atributos holding none of the known keys yields (&), which
	 * matches any entry; only LOGIN set to u1 yields (&(X=u1)), X being the name held in
	 * Atributos.LOGIN.
	 */
	private String montaFiltroUsuario(Atributos atributos) {
		StringBuffer filtro = new StringBuffer();
		filtro.append("(&");
		if (atributos.containsKey(Atributos.LOGIN) && !atributos.get(Atributos.LOGIN).equals("")) {
			filtro.append("(");
			filtro.append(Atributos.LOGIN);
			filtro.append("=");
			filtro.append(escapeFiltro(atributos.get(Atributos.LOGIN)));
			filtro.append(")");
		}
		if (atributos.containsKey(Atributos.DATA_NASCIMENTO) && !atributos.get(Atributos.DATA_NASCIMENTO).equals("")) {

			filtro.append("(");
			filtro.append(Atributos.DATA_NASCIMENTO);
			filtro.append("=");
			filtro.append(escapeFiltro(atributos.get(Atributos.DATA_NASCIMENTO)));
			filtro.append(")");
		}
		if (atributos.containsKey(Atributos.NOME_COMPLETO) && !atributos.get(Atributos.NOME_COMPLETO).equals("")) {
			filtro.append("(");
			filtro.append(Atributos.NOME_COMPLETO);
			filtro.append("=");
			filtro.append(escapeFiltro(atributos.get(Atributos.NOME_COMPLETO)));
			filtro.append(")");
		}
		if (atributos.containsKey(Atributos.NOME_MAE) && !atributos.get(Atributos.NOME_MAE).equals("")) {
			filtro.append("(");
			filtro.append(Atributos.NOME_MAE);
			filtro.append("=");
			filtro.append(escapeFiltro(atributos.get(Atributos.NOME_MAE)));
			filtro.append(")");
		}

		if (atributos.containsKey(Atributos.CNPJ) && !atributos.get(Atributos.CNPJ).equals("")) {
			filtro.append("(");
			filtro.append(Atributos.CNPJ);
			filtro.append("=");
			filtro.append(escapeFiltro(atributos.get(Atributos.CNPJ)));
			filtro.append(")");
		}

		if (atributos.containsKey(Atributos.CPF) && !atributos.get(Atributos.CPF).equals("")) {
			filtro.append("(");
			filtro.append(Atributos.CPF);
			filtro.append("=");
			filtro.append(escapeFiltro(atributos.get(Atributos.CPF)));
			filtro.append(")");
		}

		if (atributos.containsKey(Atributos.NIS) && !atributos.get(Atributos.NIS).equals("")) {
			filtro.append("(");
			filtro.append(Atributos.NIS);
			filtro.append("=");
			filtro.append(escapeFiltro(atributos.get(Atributos.NIS)));
			filtro.append(")");
		}

		// modifyTimeStamp1 sets an upper bound and modifyTimeStamp2 a lower bound, so passing both
		// selects entries modified within that range.
		if (atributos.containsKey("modifyTimeStamp1") && !atributos.get("modifyTimeStamp1").equals("")) {
			filtro.append("(");
			filtro.append("modifyTimeStamp");
			filtro.append("<=");
			filtro.append(escapeFiltro(atributos.get("modifyTimeStamp1")));
			filtro.append(")");
		}
		if (atributos.containsKey("modifyTimeStamp2") && !atributos.get("modifyTimeStamp2").equals("")) {
			filtro.append("(");
			filtro.append("modifyTimeStamp");
			filtro.append(">=");
			filtro.append(escapeFiltro(atributos.get("modifyTimeStamp2")));
			filtro.append(")");
		}
		if (atributos.containsKey("pwdAccountLockedTime") && !atributos.get("pwdAccountLockedTime").equals("")) {
			filtro.append("(");
			filtro.append("pwdAccountLockedTime");
			filtro.append("=");
			filtro.append(escapeFiltro(atributos.get("pwdAccountLockedTime")));
			filtro.append(")");
		}

		// The plain pwdChangedTime key and pwdChangedTime<= both produce the same <= clause, while
		// pwdChangedTime>= gives the lower bound.
		if (atributos.containsKey("pwdChangedTime") && !atributos.get("pwdChangedTime").equals("")) {
			filtro.append("(");
			filtro.append("pwdChangedTime");
			filtro.append("<=");
			filtro.append(escapeFiltro(atributos.get("pwdChangedTime")));
			filtro.append(")");
		}

		if (atributos.containsKey("pwdChangedTime>=") && !atributos.get("pwdChangedTime>=").equals("")) {
			filtro.append("(");
			filtro.append("pwdChangedTime");
			filtro.append(">=");
			filtro.append(escapeFiltro(atributos.get("pwdChangedTime>=")));
			filtro.append(")");
		}

		if (atributos.containsKey("pwdChangedTime<=") && !atributos.get("pwdChangedTime<=").equals("")) {
			filtro.append("(");
			filtro.append("pwdChangedTime");
			filtro.append("<=");
			filtro.append(escapeFiltro(atributos.get("pwdChangedTime<=")));
			filtro.append(")");
		}

		// The createTimestamp bound is added only with a pwdReset criterion, and only when
		// dataControlM is also present.
		if (atributos.containsKey("pwdReset") && !atributos.get("pwdReset").equals("")) {
			filtro.append("(");
			filtro.append("pwdReset");
			filtro.append("=");
			filtro.append(escapeFiltro(atributos.get("pwdReset")));
			filtro.append(")");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

			Calendar c1 = Calendar.getInstance(); // today

			if (atributos.containsKey("dataControlM")) {
				try {
					// dataControlM is read as yyyyMMdd; on a parse failure the message is printed
					// and today's date is kept, so the bound is still computed.
					c1.setTime(sdf.parse(atributos.get("dataControlM")));
				} catch (ParseException pe) {
					System.out.println("Erro ao realizar o parser da data do ControlM");
				}
				// Moves the reference back three days, so a reference on the tenth of a month
				// becomes the seventh; the fixed suffix below completes the value compared with
				// createTimestamp.
				c1.add(Calendar.DAY_OF_YEAR, -3);

				String limiteFim = sdf.format(c1.getTime()) + "235959Z";

				filtro.append("(");
				filtro.append("createTimestamp");
				filtro.append("<=");
				filtro.append(limiteFim);
				filtro.append(")");

			}
		}
		// Closes the (& opened at the start, which keeps the filter balanced whatever clauses were
		// added.
		filtro.append(")");
		return filtro.toString();
	}

	/**
	 * Valida um usuario e token "senha de acesso" no ambiente do ldap.
	 * 
	 * @param cnUsuario
	 *            Nome unico do usuario a ser consultado no ldap.
	 * @param password
	 *            Senha para acesso ao ambiente ldap do usuario.
	 * @return boolean true Caso seja validado o token corretamente para este
	 *         usuario.
	 * @throws LdapManagerException
	 *             exception não tratada.
	 */
	public boolean isUsuarioValido(String cnUsuario, String password) throws LdapManagerException {
		// bind simples com senha vazia e tratado como anonimo pelo servidor
		if (ObjectUtil.stringIsEmpty(password)) {
			return false;
		}
		try {
			// Validation is a bind: opening a context as the user's DN with the given password
			// succeeds only when the server accepts them, and that context is closed right away.
			// NameNotFoundException becomes an exception, while any other bind failure, such as a
			// wrong password, returns false.
			DirContext context = getInitialContext(hostname, port, getUsuarioDN(cnUsuario), password);
			log.info("Usuário: " + cnUsuario + "validou com sucesso o token");
			context.close();
		} catch (NameNotFoundException e) {
			throw new LdapManagerException("Usuario " + cnUsuario + " nao encontrado, ou nao e valido.", e);

		} catch (NamingException e) {
			log.error("Usuário: " + cnUsuario + "informou o token errado");
			return false;
		}
		return true;
	}

	/**
	 * Looks for a direct child of the user base with the given login through a fresh anonymous
	 * context rather than the shared one. A missing base throws; any other NamingException gives
	 * false, and the finally block closes the context.
	 */
	public boolean isUsuarioCadastrado(String cnUsuario) throws LdapManagerException {
		boolean retorno = false;
		DirContext context = null;
		try {
			context = getInitialContextAnonimo(hostname, String.valueOf(port));

			SearchControls search = new SearchControls();
			Atributos atributo = new Atributos();
			atributo.put(Atributos.LOGIN, cnUsuario);

			String filter = montaFiltroUsuario(atributo);

			search.setSearchScope(SearchControls.ONELEVEL_SCOPE);

			NamingEnumeration resultado = context.search(getUsuarioDN(), filter, search);

			if (resultado.hasMore()) {
				retorno = true;
			} else {
				retorno = false;
			}

		} catch (NameNotFoundException e) {
			throw new LdapManagerException("Usuario " + cnUsuario + " nao encontrado, ou nao e valido.", e);

		} catch (NamingException e) {
			retorno = false;
		} finally {
			fecharContexto(context);
		}

		return retorno;

	}

	/**
	 * Adds the user's DN to the profile's uniqueMember, then, as a best-effort second step, adds
	 * the profile DN to the user's memberOf; only the first step can fail the call. A DN that is
	 * already a member makes the directory reject the add, which is reported as an invalid
	 * application/profile.
	 */
	public void adicionarUsuarioAoPerfil(String cnAplicacao, String cnPerfil, String cnUsuario) throws LdapManagerException {

		try {
			System.out.println("## Vinculando o Usuário  " + cnUsuario + " a aplicação/perfil: " + getPerfilDN(cnAplicacao, cnPerfil));
			log.info("## Vinculando o Usuário  " + cnUsuario + " a aplicação/perfil: " + getPerfilDN(cnAplicacao, cnPerfil));
			ModificationItem[] mods = new ModificationItem[1];
			Attribute mod = new BasicAttribute("uniqueMember", getUsuarioDN(cnUsuario));
			mods[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, mod);
			context.modifyAttributes(getPerfilDN(cnAplicacao, cnPerfil), mods);
			System.out.println("## Usuário  " + cnUsuario + " adicionado a: " + getPerfilDN(cnAplicacao, cnPerfil));
			log.info("## Usuário  " + cnUsuario + " adicionado a: " + getPerfilDN(cnAplicacao, cnPerfil));
			// The memberOf write has its own try, so a refusal there neither fails the call nor
			// undoes the uniqueMember change already made.
			try {
				log.info("## Realizando inclusao atraves do memberof  ");
				ModificationItem[] modsMemberOf = new ModificationItem[1];
				Attribute modMemberOf = new BasicAttribute("memberOf", getPerfilDN(cnAplicacao, cnPerfil));
				modsMemberOf[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, modMemberOf);
				context.modifyAttributes(getUsuarioDN(cnUsuario), modsMemberOf);
				System.out.println("## Usuário  " + cnUsuario + " adicionado a: " + getPerfilDN(cnAplicacao, cnPerfil));
				log.info("## Usuário  " + cnUsuario + " adicionado a: " + getPerfilDN(cnAplicacao, cnPerfil));

			} catch (Exception e) {
				System.out.println("Não foi possivel adicionar perfil ao memeberof");
			}

		} catch (NamingException e) {
			e.printStackTrace();
			throw new LdapManagerException("Aplicacao/perfil  " + cnAplicacao + " " + cnPerfil + " sao invalidos");
		}

	}

	/**
	 * Removes exactly the user's DN value from uniqueMember and leaves other values alone; if that
	 * value is not present, the directory rejects the modify and the call throws.
	 */
	public void removerUsuarioDoPerfil(String cnAplicacao, String cnPerfil, String cnUsuario) throws LdapManagerException {

		try {
			ModificationItem[] mods = new ModificationItem[1];
			Attribute mod = new BasicAttribute("uniqueMember", getUsuarioDN(cnUsuario));
			mods[0] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, mod);
			context.modifyAttributes(getPerfilDN(cnAplicacao, cnPerfil), mods);
			log.info("Removendo Usuario " + cnUsuario + " do perfil " + cnPerfil);
		} catch (NamingException e) {
			throw new LdapManagerException("Usuario " + cnUsuario + " nao encontrado, ou nao e valido.", e);
		}

	}

	/**
	 * Creates an application as a groupOfUniqueNames entry cn=name directly under the application
	 * base, with the given description; adicionarPerfil later places profiles below it.
	 */
	public void adicionarAplicacao(String name, String description) throws LdapManagerException {

		Attributes container = new BasicAttributes();
		Attribute objClasses = new BasicAttribute("objectClass");
		objClasses.add("top");
		objClasses.add("groupOfUniqueNames");

		Attribute ou = new BasicAttribute("cn", name);
		Attribute desc = new BasicAttribute("description", description);

		container.put(objClasses);
		container.put(ou);
		container.put(desc);
		try {

			this.context.createSubcontext("cn=" + name + "," + getAplicacaoDN(), container);
		} catch (NamingException e) {

			throw new LdapManagerException("Não foi possivel criar Aplicacao.", e);
		}
	}

	/**
	 * Deletes each listed profile before the application entry, because LDAP refuses to delete an
	 * entry that still has children. A profile with members stops the loop with
	 * PerfilVinculadoException, so profiles already deleted stay deleted and the application
	 * remains. Each PerfilType must carry its application, since excluirPerfil builds the DN from
	 * it.
	 */
	public void excluirAplicacao(AplicacaoType aplicacaoType) throws LdapManagerException, PerfilVinculadoException {

		try {

			for (PerfilType perfilType : aplicacaoType.getPerfis()) {

				excluirPerfil(perfilType);

			}

			context.destroySubcontext("cn=" + aplicacaoType.getNome() + "," + getAplicacaoDN());

		} catch (NameNotFoundException e) {
			throw new LdapManagerException("Aplicacao " + aplicacaoType.getNome() + " Nao encontrado.", e);

		} catch (NamingException e) {
			throw new LdapManagerException("Estrutura nao encontrada.", e);
		}
	}

	/**
	 * Creates the profile under its application with an empty uniqueMember value, then adds each
	 * user whose name is not empty. perfilType.getAplicacao() must be set, since both the DN and
	 * the member additions use it.
	 */
	public void adicionarPerfil(PerfilType perfilType) throws LdapManagerException {
		Attributes container = new BasicAttributes();
		Attribute objClasses = new BasicAttribute("objectClass");
		objClasses.add("top");
		objClasses.add("groupOfUniqueNames");
		Attribute ou = new BasicAttribute("cn", perfilType.getNome());
		// This empty value is what recuperaMembroPerfil and exiteUsuarioNoPerfil skip when they
		// read members.
		Attribute uniqueMember = new BasicAttribute("uniqueMember", "");
		container.put(uniqueMember);
		container.put(objClasses);
		container.put(ou);

		try {
			this.context.createSubcontext(getPerfilDN(perfilType.getAplicacao().getNome(), perfilType.getNome()), container);

			// With no users, or a null list, creating the entry is all that happens.
			if (!(perfilType.getUsuarios() != null && !perfilType.getUsuarios().isEmpty())) {
				return;
			}

			// Users are added one at a time; a failure partway leaves the profile holding the
			// users added so far.
			for (UsuarioType _usuarioType : perfilType.getUsuarios()) {
				if (!ObjectUtil.stringIsEmpty(_usuarioType.getNome())) {
					adicionarUsuarioAoPerfil(perfilType.getAplicacao().getNome(), perfilType.getNome(), _usuarioType.getNome());
				}
			}

		} catch (NamingException e) {

			throw new LdapManagerException("Não foi possivel criar Perfil.", e);
		}
	}

	/**
	 * Renames a profile by recreating it: it reads the current members through listarPerfil,
	 * deletes the old entry, and creates perfilNovo under the same application with those members.
	 * The members must be copied before the delete, since they live only on the old entry; if
	 * creation then fails, the old profile is already gone.
	 */
	public void alterarPerfil(AplicacaoType aplicacaoType, PerfilType perfilAtual, PerfilType perfilNovo) throws LdapManagerException {

		try {

			List<PerfilType> perfis = listarPerfil(aplicacaoType);
			PerfilType _atualTmp = null;

			for (PerfilType _perfilType : perfis) {

				// Names are compared ignoring case; when none matches, or the match has no users,
				// perfilNovo keeps whatever users it already had.
				if (_perfilType.getNome().equalsIgnoreCase(perfilAtual.getNome())) {
					_atualTmp = _perfilType;
					break;
				}
			}
			// pegando todos os usuario do perfil.
			if (!(ObjectUtil.objectIsNull(_atualTmp) || ObjectUtil.collectionIsEmpty(_atualTmp.getUsuarios()))) {
				perfilNovo.setUsuarios(_atualTmp.getUsuarios());
			}

			perfilNovo.setAplicacao(aplicacaoType);
			// destroi o sub tree do perfil atual
			context.destroySubcontext(getPerfilDN(aplicacaoType.getNome(), perfilAtual.getNome()));
			adicionarPerfil(perfilNovo);

		} catch (NamingException e) {
			throw new LdapManagerException("Perfil " + perfilAtual.getNome() + " nao encontrado, ou nao e valido.", e);
		}
	}

	/**
	 * Refuses to delete a profile that still has a non-blank member; a missing profile or
	 * application is reported as application not found, other directory errors as missing
	 * structure.
	 */
	public void excluirPerfil(PerfilType perfilType) throws LdapManagerException, PerfilVinculadoException {

		try {

			if(exiteUsuarioNoPerfil(perfilType.getAplicacao().getNome() , perfilType.getNome())){
				throw new PerfilVinculadoException("Existe Usuários vinculados a este Perfil.");
			}
						
			context.destroySubcontext(getPerfilDN(perfilType.getAplicacao().getNome(), perfilType.getNome()));
		} catch (NameNotFoundException e) {
			throw new LdapManagerException("Aplicacao " + perfilType.getAplicacao().getNome() + " Nao encontrado.", e);

		} catch (NamingException e) {
			throw new LdapManagerException("Estrutura nao encontrada.", e);
		}
	}

	/**
	 * Reads the profile's uniqueMember values and compares username, ignoring case, with the first
	 * RDN value of each: for uid=U1,ou=x the value compared is U1, so u1 matches. Directory errors
	 * propagate as NamingException.
	 */
	public boolean usuarioInGrupo(String username, String cnAplicacao, String groupName) throws NamingException {
		String[] searchAttributes = new String[1];
		searchAttributes[0] = "uniqueMember";

		Attributes attributes = null;
		attributes = context.getAttributes(getAplicacaoPerfilDN(cnAplicacao, groupName), searchAttributes);
		if (attributes != null) {
			Attribute memberAtts = attributes.get("uniqueMember");

			if (memberAtts != null) {
				NamingEnumeration vals = memberAtts.getAll();
				while (vals.hasMoreElements()) {
					String valor = (String) vals.nextElement();
					if (username.equalsIgnoreCase(getUserUID(valor))) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Turns each non-empty uniqueMember value into a UsuarioType named by its uid. Returns an
	 * empty list when the profile has no uniqueMember attribute, and null only if getAttributes
	 * returns null.
	 */
	public List<UsuarioType> recuperaMembroPerfil(AplicacaoType aplicacaoType, PerfilType perfilType) throws NamingException {

		String[] searchAttributes = new String[1];
		searchAttributes[0] = "uniqueMember";

		Attributes attributes = null;
		List<UsuarioType> usuariosMembros = null;
		attributes = context.getAttributes(getAplicacaoPerfilDN(aplicacaoType.getNome(), perfilType.getNome()), searchAttributes);
		UsuarioType usuarioType = null;
		if (attributes != null) {
			usuariosMembros = new ArrayList<UsuarioType>();
			Attribute memberAtts = attributes.get("uniqueMember");

			if (memberAtts != null) {
				NamingEnumeration vals = memberAtts.getAll();
				while (vals.hasMoreElements()) {
					String valor = (String) vals.nextElement();

					if (!ObjectUtil.stringIsEmpty(valor)) {
						usuarioType = new UsuarioType();
						usuarioType.setNome(getUserUID(valor));
						usuariosMembros.add(usuarioType);
					}

				}
				return usuariosMembros;
			}
		}

		return usuariosMembros;
	}

	/**
	 * Same as recuperaMembroPerfil, but against the second server through a temporary anonymous
	 * context that is closed after reading.
	 */
	private List<UsuarioType> recuperaMembroPerfilAutenticado(AplicacaoType aplicacaoType, PerfilType perfilType) throws NamingException {

		String[] searchAttributes = new String[1];
		searchAttributes[0] = "uniqueMember";

		Attributes attributes = null;
		List<UsuarioType> usuariosMembros = null;

		DirContext contextAutenticado = getInitialContextAnonimo(hostnameAutenticado, String.valueOf(portAutenticado));
		attributes = contextAutenticado.getAttributes(getAplicacaoPerfilDNAutenticado(aplicacaoType.getNome(), perfilType.getNome()), searchAttributes);
		UsuarioType usuarioType = null;
		if (attributes != null) {
			usuariosMembros = new ArrayList<UsuarioType>();
			Attribute memberAtts = attributes.get("uniqueMember");

			if (memberAtts != null) {
				NamingEnumeration vals = memberAtts.getAll();
				while (vals.hasMoreElements()) {
					String valor = (String) vals.nextElement();

					if (!ObjectUtil.stringIsEmpty(valor)) {
						usuarioType = new UsuarioType();
						usuarioType.setNome(getUserUID(valor));
						usuariosMembros.add(usuarioType);
					}

				}
			}
		}

		contextAutenticado.close();

		return usuariosMembros;
	}

	/**
	 * Walks the second server's application base: each child becomes an AplicacaoType named by the
	 * relative name that list returns, with profiles and members filled by
	 * listarPerfilAutenticado, which opens its own context per application.
	 */
	public List<AplicacaoType> listarAplicacoesUsuarioAutenticado() throws LdapManagerException {

		List<AplicacaoType> aplicacoes = new LinkedList<AplicacaoType>();

		try {

			DirContext contextAutenticado = getInitialContextAnonimo(hostnameAutenticado, String.valueOf(portAutenticado));
			NamingEnumeration<NameClassPair> listaAplicacoes = contextAutenticado.list(getAplicacaoDNUsuarioAutenticado());

			NameClassPair ncp = null;
			AplicacaoType aplicacao = null;

			while (listaAplicacoes.hasMoreElements()) {

				ncp = listaAplicacoes.nextElement();

				aplicacao = new AplicacaoType();
				aplicacao.setNome(ncp.getName());

				aplicacao.setPerfis(listarPerfilAutenticado(aplicacao));
				aplicacoes.add(aplicacao);
			}
			contextAutenticado.close();

		} catch (NamingException e) {
			System.out.println("####### listarAplicacoesUsuarioAutenticado Debug ERRO ###### --> " + e.toString());
			throw new LdapManagerException("Erro ao listar a arvore apartir da aplicação. ", e);
		}

		return aplicacoes;
	}

	/**
	 * Returns every application under the base with its description and profile names; members are
	 * not loaded. perfis stays null for an application with no child entries.
	 */
	public List<AplicacaoType> listarAplicacoes() throws LdapManagerException {

		List<AplicacaoType> aplicacoes = new LinkedList<AplicacaoType>();

		try {

			AplicacaoType aplicacao = null;
			String filter = "(&(objectClass=*))";

			SearchControls search = new SearchControls();

			search.setSearchScope(SearchControls.ONELEVEL_SCOPE);

			NamingEnumeration resultado = context.search(getAplicacaoDN(), filter, search);

			Attributes attributes = null;

			Attribute atributo = null;

			while (resultado.hasMore()) {

				aplicacao = new AplicacaoType();

				SearchResult result = (SearchResult) resultado.next();

				aplicacao.setNome(ObjectUtil.mount(result.getName()));
				attributes = result.getAttributes();
				atributo = attributes.get("description");

				if (atributo != null) {
					// The attribute's text form puts the attribute id and a colon before the
					// value, so keeping what follows the first colon leaves the value, including
					// the space after the colon.
					String descricao = atributo.toString();
					int indexIni = descricao.indexOf(":");
					String _descricao = descricao.substring(indexIni + 1, descricao.length());
					aplicacao.setDescricao(_descricao);
				}

				// A second one-level search under the application's full DN lists its profile
				// entries, reusing the same match-all filter and controls.
				NamingEnumeration resultadoPerfil = context.search(result.getNameInNamespace(), filter, search);

				PerfilType perfilType = null;
				List perfis = null;

				if (resultadoPerfil.hasMore()) {
					perfis = new ArrayList<PerfilType>();
				}

				while (resultadoPerfil.hasMore()) {
					perfilType = new PerfilType();
					SearchResult perfil = (SearchResult) resultadoPerfil.next();
					perfilType.setNome(ObjectUtil.mount(perfil.getName()));
					perfis.add(perfilType);
				}
				aplicacao.setPerfis(perfis);
				aplicacoes.add(aplicacao);
			}
		} catch (NamingException e) {
			throw new LdapManagerException("Erro ao listar a arvore apartir dos usuarios. ", e);
		}

		return aplicacoes;
	}

	/**
	 * Filtered variant: adds escaped description and cn clauses for the non-empty fields and
	 * returns matching applications with descriptions, without profiles. With both fields empty
	 * the filter is (&(objectClass=*)) and every application comes back.
	 */
	public List<AplicacaoType> listarAplicacoes(AplicacaoType aplicacaoType) throws LdapManagerException {

		List<AplicacaoType> aplicacoes = new LinkedList<AplicacaoType>();

		try {

			AplicacaoType aplicacao = null;

			String filter = "(&(objectClass=*)";

			if (!ObjectUtil.stringIsEmpty(aplicacaoType.getDescricao())) {
				filter += "(description=" + escapeFiltro(aplicacaoType.getDescricao()) + ")";
			}
			if (!ObjectUtil.stringIsEmpty(aplicacaoType.getNome())) {
				filter += "(cn=" + escapeFiltro(aplicacaoType.getNome()) + ")";
			}

			filter += ")";

			SearchControls search = new SearchControls();

			search.setSearchScope(SearchControls.ONELEVEL_SCOPE);

			NamingEnumeration resultado = context.search(getAplicacaoDN(), filter, search);

			Attributes attributes = null;

			while (resultado.hasMore()) {

				aplicacao = new AplicacaoType();

				SearchResult result = (SearchResult) resultado.next();

				aplicacao.setNome(ObjectUtil.mount(result.getName()));
				attributes = result.getAttributes();
				if (attributes.get("description") != null) {
					String descricao = attributes.get("description").toString();
					int indexIni = descricao.indexOf(":");
					String _descricao = descricao.substring(indexIni + 1, descricao.length());
					aplicacao.setDescricao(_descricao);
				}

				aplicacoes.add(aplicacao);
			}
		} catch (NamingException e) {
			throw new LdapManagerException("Erro ao listar a arvore apartir dos usuarios. ", e);
		}

		return aplicacoes;
	}

	/**
	 * Lists the direct children of the user base with their attributes and sets Tipo Usuario to
	 * the first SICDU profile found through recuperarAplicacoUsuario, or to empty text. Each user
	 * costs one extra search.
	 */
	public List<UsuarioType> listarUsuarioss() throws LdapManagerException {

		List<UsuarioType> usuarios = new LinkedList<UsuarioType>();

		try {

			UsuarioType usuarioType = null;
			String filter = "(&(objectClass=*))";

			SearchControls search = new SearchControls();

			search.setSearchScope(SearchControls.ONELEVEL_SCOPE);

			NamingEnumeration resultado = context.search(getUsuarioDN(), filter, search);

			Attributes attributes = null;

			AplicacaoType app = new AplicacaoType();
			app.setNome("SICDU");

			String tipoUsuario = "";
			while (resultado.hasMore()) {
				usuarioType = new UsuarioType();
				SearchResult result = (SearchResult) resultado.next();
				usuarioType.setNome(ObjectUtil.mount(result.getName()));

				attributes = result.getAttributes();
				usuarioType.setAtributos(montaAtributosRetorno(attributes));
				UsuarioType usrType = recuperarAplicacoUsuario(usuarioType);
				tipoUsuario = "";
				// recuperarAplicacoUsuario returns one AplicacaoType per profile, so the first
				// SICDU entry met decides the type and ends the loop.
				for (AplicacaoType aplicaoType : usrType.getAplicacaoes()) {
					if (aplicaoType.getNome().equalsIgnoreCase("SICDU")) {
						PerfilType perfilType = aplicaoType.getPerfis().get(0);
						tipoUsuario = perfilType.getNome();

						break;
					} else {
						tipoUsuario = "";
					}

				}
				usuarioType.getAtributos().put("Tipo Usuario", tipoUsuario);

				usuarios.add(usuarioType);
			}
		} catch (NamingException e) {
			throw new LdapManagerException("Erro ao listar a arvore apartir dos usuarios. ", e);
		}

		return usuarios;
	}

	/**
	 * Lists the profile entries directly under the application and loads each profile's members;
	 * the one-argument getPerfilDN returns the application's own DN.
	 */
	public List<PerfilType> listarPerfil(AplicacaoType aplicacao) throws LdapManagerException {

		List<PerfilType> perfis = new LinkedList<PerfilType>();

		try {

			NameClassPair ncp = null;
			PerfilType perfil = null;

			NamingEnumeration<NameClassPair> listaPerfil = context.list(getPerfilDN(aplicacao.getNome()));

			while (listaPerfil.hasMoreElements()) {
				perfil = new PerfilType();
				ncp = listaPerfil.nextElement();
				perfil.setNome(ncp.getName());
				perfil.setAplicacao(aplicacao);
				perfil.setUsuarios(recuperaMembroPerfil(aplicacao, perfil));
				perfis.add(perfil);
			}
		} catch (NamingException e) {
			throw new LdapManagerException("Erro ao listar a arvore apartir do Perfil. ", e);
		}
		return perfis;
	}

	/**
	 * Checks only that the profile DN can be searched: an empty Atributos makes montaFiltroUsuario
	 * return (&), and the answer stays true unless the search raises a NamingException, as for a
	 * DN that does not exist. Having child entries or not does not change the result.
	 */
	public boolean isPerfilAplicacao(String cnAplicacao, String cnPerfil) throws LdapManagerException {

		boolean isPerfilAplicacao = true;
		
		try {

			SearchControls search = new SearchControls();
			String filter = montaFiltroUsuario(new Atributos());

			search.setSearchScope(SearchControls.ONELEVEL_SCOPE);

			NamingEnumeration resultado = context.search(getAplicacaoPerfilDN(cnAplicacao, cnPerfil), filter, search);

			if (resultado.hasMore()) {
				isPerfilAplicacao = true;
			}
		}catch (NamingException e) {
			isPerfilAplicacao = false;
			
		}
		return isPerfilAplicacao;
	}
	
	/**
	 * Second-server version of listarPerfil with its own anonymous context, closed after listing;
	 * member lists come from recuperaMembroPerfilAutenticado, which opens a further context per
	 * profile.
	 */
	public List<PerfilType> listarPerfilAutenticado(AplicacaoType aplicacao) throws LdapManagerException {

		List<PerfilType> perfis = new LinkedList<PerfilType>();

		try {

			NameClassPair ncp = null;
			PerfilType perfil = null;

			DirContext contextAutenticado = getInitialContextAnonimo(hostnameAutenticado, String.valueOf(portAutenticado));
			NamingEnumeration<NameClassPair> listaPerfil = contextAutenticado.list(getPerfilDNAutenticado(aplicacao.getNome()));

			while (listaPerfil.hasMoreElements()) {
				perfil = new PerfilType();
				ncp = listaPerfil.nextElement();
				perfil.setNome(ncp.getName());
				perfil.setAplicacao(aplicacao);
				perfil.setUsuarios(recuperaMembroPerfilAutenticado(aplicacao, perfil));
				perfis.add(perfil);
			}

			contextAutenticado.close();

		} catch (NamingException e) {
			throw new LdapManagerException("Erro ao listar a arvore apartir do Perfil. ", e);
		}
		return perfis;
	}

	/**
	 * Monta o DN do usuario dentro da árvore de usuários.
	 * 
	 * @param cnUsuario
	 *            uid do usuário.
	 * @return DN do usuário.
	 */
	private String getUsuarioDN(String cnUsuario) {

		// For login u1 and base ou=usuarios this gives uid=u1,ou=usuarios; escapeDN keeps a comma
		// or plus in the login from splitting the RDN.
		return new StringBuffer().append("uid=").append(escapeDN(cnUsuario)).append(",").append(usuarioOu).toString();
	}

	/**
	 * Escapes a value for use in a DN with Rdn.escapeValue, so a,b becomes a\,b; null passes
	 * through as null.
	 */
	private static String escapeDN(String valor) {
		return valor == null ? null : Rdn.escapeValue(valor);
	}

	/**
	 * Escapes the five characters that are special in LDAP search filters as a backslash plus two
	 * hex digits, so a*(b becomes a\2a\28b. Every other character is copied unchanged, and null
	 * stays null.
	 */
	private static String escapeFiltro(String valor) {
		if (valor == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (char c : valor.toCharArray()) {
			switch (c) {
			// The backslash is escaped as well, so backslashes left by escapeDN stay literal
			// inside the filter.
			case '\\': sb.append("\\5c"); break;
			case '*': sb.append("\\2a"); break;
			case '(': sb.append("\\28"); break;
			case ')': sb.append("\\29"); break;
			case '\0': sb.append("\\00"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private String getUsuarioDN() {

		return new StringBuffer().append(usuarioOu).toString();
	}

	private String getUsuarioAutenticadoDN() {

		return new StringBuffer().append(usuarioAutenticadoOu).toString();
	}

	/**
	 * Returns the text between the first equals sign and the first comma: uid=u1,ou=x gives u1, a
	 * value with neither character gives itself, and empty text gives empty text.
	 */
	private String getUserUID(String userDN) {
		int start = userDN.indexOf("=");
		int end = userDN.indexOf(",");
		// With no comma the value runs to the end, so a lone RDN such as uid=u1 also yields u1.
		if (end == -1) {
			end = userDN.length();
		}
		String uid = userDN.substring(start + 1, end);
		return uid;
	}

	/**
	 * Profile P1 of application APP gives cn=P1,cn=APP followed by the application base.
	 */
	private String getPerfilDN(String cnAplicacao, String cnPerfil) {
		return new StringBuffer().append("cn=").append(cnPerfil).append(",cn=").append(cnAplicacao).append(",").append(aplicacaoOu).toString();
	}

	private String getAplicacaoDN() {
		return new StringBuffer().append(aplicacaoOu).toString();
	}

	private String getAplicacaoDNUsuarioAutenticado() {
		return new StringBuffer().append(aplicacaoOuUsuarioAutenticado).toString();
	}

	/**
	 * Returns the DN of the application itself, cn=APP followed by the base; listarPerfil and
	 * exiteUsuarioNoPerfil use it as the parent of the profiles.
	 */
	private String getPerfilDN(String cnAplicacao) {
		return new StringBuffer().append("cn=").append(cnAplicacao).append(",").append(aplicacaoOu).toString();
	}

	/**
	 * Same construction as the one-argument getPerfilDN, on the second server's application base.
	 */
	private String getPerfilDNAutenticado(String cnAplicacao) {
		return new StringBuffer().append("cn=").append(cnAplicacao).append(",").append(aplicacaoOuUsuarioAutenticado).toString();
	}

	private String getAplicacaoPerfilDN(String cnAplicacao, String cnPerfil) {

		// Builds the same string as the two-argument getPerfilDN.
		return new StringBuffer().append("cn=").append(cnPerfil).append(",cn=").append(cnAplicacao).append(",").append(aplicacaoOu).toString();
	}

	private String getAplicacaoPerfilDNAutenticado(String cnAplicacao, String cnPerfil) {

		// Profile DN on the second server, shaped like getAplicacaoPerfilDN but under
		// aplicacaoOuUsuarioAutenticado.
		return new StringBuffer().append("cn=").append(cnPerfil).append(",cn=").append(cnAplicacao).append(",").append(aplicacaoOuUsuarioAutenticado).toString();
	}

	private DirContext getInitialContext(String hostname, int port, String username, String password) throws NamingException {

		String providerURL = new StringBuffer("ldap://").append(hostname).append(":").append(port).toString();

		Properties props = new Properties();
		props.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		props.put(Context.PROVIDER_URL, providerURL);

		if (username != null && !username.equals("")) {
			props.put(Context.SECURITY_AUTHENTICATION, "simple");
			props.put(Context.SECURITY_PRINCIPAL, username);
			props.put(Context.SECURITY_CREDENTIALS, password == null ? "" : password);
		}

		return new InitialDirContext(props);
	}

	/**
	 * Anonymous context to the given host, with the port as text; each caller is responsible for
	 * closing it.
	 */
	private DirContext getInitialContextAnonimo(String hostname, String port) throws NamingException {

		String providerURL = new StringBuffer("ldap://").append(hostname).append(":").append(port).toString();

		Properties props = new Properties();
		props.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		props.put(Context.PROVIDER_URL, providerURL);

		return new InitialDirContext(props);
	}

	/**
	 * For a login on the second server, returns a one-element list with the user's attributes and
	 * non-SICDU applications, but only when the SICDU profile is REPRESENTANTE in any case.
	 * Otherwise, or on an error before the list is created, it returns null; an error while
	 * reading memberships leaves an empty list.
	 */
	public List<UsuarioType> listarAplicacoesRepresentante(String login) {

		UsuarioType usuarioType = null;
		List<UsuarioType> usuariosTypes = null;
		DirContext contextAutenticado = null;

		try {

			String entryDN = "uid=" + escapeDN(login) + "," + getUsuarioAutenticadoDN();
			NamingEnumeration results = null;

			SearchControls search = new SearchControls();

			search.setSearchScope(SearchControls.SUBTREE_SCOPE);

			contextAutenticado = getInitialContextAnonimo(hostnameAutenticado, String.valueOf(portAutenticado));
			results = contextAutenticado.search(entryDN, "(&(objectclass=*))", search);

			usuarioType = new UsuarioType();

			while (results.hasMore()) {

				SearchResult searchResult = (SearchResult) results.next();

				Attributes attributes = searchResult.getAttributes();

				Atributos atributoRetorno = montaAtributosRetorno(attributes);

				usuarioType.setAtributos(atributoRetorno);
			}

			String perfilSicdu = null;
			entryDN = "cn=SICDU," + getAplicacaoDNUsuarioAutenticado();

			String uniqueMember = escapeFiltro("uid=" + escapeDN(login) + "," + getUsuarioAutenticadoDN());
			results = null;

			search = new SearchControls();

			search.setSearchScope(SearchControls.SUBTREE_SCOPE);

			results = contextAutenticado.search(entryDN, "(&(objectClass=*)(uniqueMember=" + uniqueMember + "))", search);

			// If several SICDU profiles match, the last one returned becomes perfilSicdu.
			while (results.hasMore()) {
				SearchResult searchResult = (SearchResult) results.next();
				Attributes attributes = searchResult.getAttributes();
				Attribute attr = attributes.get("cn");
				perfilSicdu = (String) attr.get();
			}

			System.out.println("Perfil sicdu : " + perfilSicdu);

			if ("REPRESENTANTE".equalsIgnoreCase(perfilSicdu)) {
				entryDN = getAplicacaoDNUsuarioAutenticado();

				uniqueMember = escapeFiltro("uid=" + escapeDN(login) + "," + getUsuarioAutenticadoDN());
				results = null;

				search = new SearchControls();

				search.setSearchScope(SearchControls.SUBTREE_SCOPE);

				results = contextAutenticado.search(entryDN, "(&(objectClass=*)(uniqueMember=" + uniqueMember + "))", search);

				String perfil = null;
				String aplicacao = null;

				usuariosTypes = new ArrayList<UsuarioType>();
				usuarioType.setAplicacaoes(new ArrayList<AplicacaoType>());

				AplicacaoType aplicacaoType = null;
				PerfilType perfilType = null;

				while (results.hasMore()) {

					aplicacaoType = null;
					perfilType = null;
					
					SearchResult searchResult = (SearchResult) results.next();

					Attributes attributes = searchResult.getAttributes();
					aplicacao = searchResult.getName().substring(searchResult.getName().indexOf(",") + 4, searchResult.getName().length());

					Attribute attr = attributes.get("cn");
					perfil = (String) attr.get();
					
					// SICDU memberships are skipped here; the SICDU profile is exposed only
					// through Tipo Usuario.
					if (aplicacao.equals("SICDU")) {
						continue;
					}

					// An application already collected is removed and re-added at the end with the
					// new profile, so profiles accumulate on one AplicacaoType per application
					// name, compared ignoring case.
					for (AplicacaoType aplType : usuarioType.getAplicacaoes()) {
						
						if(aplType.getNome().equalsIgnoreCase(aplicacao)){
							aplicacaoType = aplType;
							usuarioType.getAplicacaoes().remove(aplType);
							break;
						}
					}

					if(aplicacaoType == null ){
						aplicacaoType = new AplicacaoType();	
					}
					
					perfilType = new PerfilType();
					perfilType.setNome(perfil);

					if (aplicacaoType.getPerfis() == null) {
						aplicacaoType.setPerfis(new ArrayList<PerfilType>());
					}

					aplicacaoType.getPerfis().add(perfilType);
					aplicacaoType.setNome(aplicacao);

					usuarioType.getAplicacaoes().add(aplicacaoType);
				}
				usuarioType.getAtributos().put("Tipo Usuario", perfilSicdu);
				usuariosTypes.add(usuarioType);
			}

		} catch (Exception e) {

			System.out.println("recuperarUsuarioAutenticado DEBUG ERRO --> " + e.toString());
		} finally {
			fecharContexto(contextAutenticado);
		}

		return usuariosTypes;
	}

	/**
	 * Same as listarAplicacoesRepresentante without the REPRESENTANTE check: any login gets its
	 * non-SICDU applications, and Tipo Usuario is null when it has no SICDU profile.
	 */
	public List<UsuarioType> listarAplicacoesGeral(String login) {

		UsuarioType usuarioType = null;
		List<UsuarioType> usuariosTypes = null;
		DirContext contextAutenticado = null;

		try {

			String entryDN = "uid=" + escapeDN(login) + "," + getUsuarioAutenticadoDN();
			NamingEnumeration results = null;

			SearchControls search = new SearchControls();

			search.setSearchScope(SearchControls.SUBTREE_SCOPE);

			contextAutenticado = getInitialContextAnonimo(hostnameAutenticado, String.valueOf(portAutenticado));
			results = contextAutenticado.search(entryDN, "(&(objectclass=*))", search);

			usuarioType = new UsuarioType();

			while (results.hasMore()) {

				SearchResult searchResult = (SearchResult) results.next();

				Attributes attributes = searchResult.getAttributes();

				Atributos atributoRetorno = montaAtributosRetorno(attributes);

				usuarioType.setAtributos(atributoRetorno);
			}

			String perfilSicdu = null;
			entryDN = "cn=SICDU," + getAplicacaoDNUsuarioAutenticado();

			String uniqueMember = escapeFiltro("uid=" + escapeDN(login) + "," + getUsuarioAutenticadoDN());
			results = null;

			search = new SearchControls();

			search.setSearchScope(SearchControls.SUBTREE_SCOPE);

			results = contextAutenticado.search(entryDN, "(&(objectClass=*)(uniqueMember=" + uniqueMember + "))", search);

			while (results.hasMore()) {
				SearchResult searchResult = (SearchResult) results.next();
				Attributes attributes = searchResult.getAttributes();
				Attribute attr = attributes.get("cn");
				perfilSicdu = (String) attr.get();
			}

			System.out.println("Perfil sicdu : " + perfilSicdu);


				entryDN = getAplicacaoDNUsuarioAutenticado();

				uniqueMember = escapeFiltro("uid=" + escapeDN(login) + "," + getUsuarioAutenticadoDN());
				results = null;

				search = new SearchControls();

				search.setSearchScope(SearchControls.SUBTREE_SCOPE);

				results = contextAutenticado.search(entryDN, "(&(objectClass=*)(uniqueMember=" + uniqueMember + "))", search);

				String perfil = null;
				String aplicacao = null;

				usuariosTypes = new ArrayList<UsuarioType>();
				usuarioType.setAplicacaoes(new ArrayList<AplicacaoType>());

				AplicacaoType aplicacaoType = null;
				PerfilType perfilType = null;

				while (results.hasMore()) {

					aplicacaoType = null;
					perfilType = null;
					SearchResult searchResult = (SearchResult) results.next();

					Attributes attributes = searchResult.getAttributes();
					aplicacao = searchResult.getName().substring(searchResult.getName().indexOf(",") + 4, searchResult.getName().length());

					Attribute attr = attributes.get("cn");
					perfil = (String) attr.get();
					
					if (aplicacao.equals("SICDU")) {
						continue;
					}

					for (AplicacaoType aplType : usuarioType.getAplicacaoes()) {
						
						if(aplType.getNome().equalsIgnoreCase(aplicacao)){
							aplicacaoType = aplType;
							usuarioType.getAplicacaoes().remove(aplType);
							break;
						}
					}

					if(aplicacaoType == null ){
						aplicacaoType = new AplicacaoType();	
					}
					perfilType = new PerfilType();
					perfilType.setNome(perfil);

					if (aplicacaoType.getPerfis() == null) {
						aplicacaoType.setPerfis(new ArrayList<PerfilType>());
					}

					aplicacaoType.getPerfis().add(perfilType);
					aplicacaoType.setNome(aplicacao);

					usuarioType.getAplicacaoes().add(aplicacaoType);
				}
				usuarioType.getAtributos().put("Tipo Usuario", perfilSicdu);
				usuariosTypes.add(usuarioType);

		} catch (Exception e) {

			System.out.println("recuperarUsuarioAutenticado DEBUG ERRO --> " + e.toString());
		} finally {
			fecharContexto(contextAutenticado);
		}

		return usuariosTypes;
	}

	/**
	 * Loads every entry in the user subtree and returns only users with a SICDU profile, with Tipo
	 * Usuario set to the first match. Returns null when no user is found or when an error occurs
	 * before the result list exists; a later error returns the users matched so far.
	 */
	public List<UsuarioType> listarUsuarios() {

		UsuarioType usuarioType = null;
		List<UsuarioType> usuariosTypes = null;
		List<UsuarioType> usuariosTypesRetorno = null;
		try {

			String entryDN = null;
			NamingEnumeration results = null;

			SearchControls search = new SearchControls();

			search.setSearchScope(SearchControls.SUBTREE_SCOPE);

			String filter = "(&(objectClass=*))";

			results = context.search(getUsuarioDN(), filter, search);
			usuariosTypes = new ArrayList<UsuarioType>();
			while (results.hasMore()) {

				usuarioType = new UsuarioType();

				SearchResult searchResult = (SearchResult) results.next();

				Attributes attributes = searchResult.getAttributes();

				Atributos atributoRetorno = montaAtributosRetorno(attributes);

				usuarioType.setAtributos(atributoRetorno);

				// Subtree scope also returns the base entry; any entry without the login attribute
				// reads back with empty login and is dropped.
				if(usuarioType.getAtributos().get(Atributos.LOGIN).equals("")){
					continue;
				}

				usuariosTypes.add(usuarioType);
			}

			if (!usuariosTypes.isEmpty()) {
				usuariosTypesRetorno = new ArrayList<UsuarioType>();
			}

			for (UsuarioType _usuarioType : usuariosTypes) {

				entryDN = "cn=SICDU," + getAplicacaoDN();

				String uniqueMember = escapeFiltro(getUsuarioDN(_usuarioType.getAtributos().get(Atributos.LOGIN)));

				results = null;

				search = new SearchControls();
				search.setSearchScope(SearchControls.SUBTREE_SCOPE);
				results = context.search(entryDN, "(&(objectClass=*)(uniqueMember=" + uniqueMember + "))", search);

				String perfilSicdu = null;

				if (results.hasMore()) {
					SearchResult searchResult = (SearchResult) results.next();
					Attributes attributes = searchResult.getAttributes();
					Attribute attr = attributes.get("cn");
					perfilSicdu = (String) attr.get();

					_usuarioType.getAtributos().put("Tipo Usuario", perfilSicdu);

					usuariosTypesRetorno.add(_usuarioType);
				}
			}

		} catch (Exception e) {

			System.out.println("recuperarUsuarioAutenticado DEBUG ERRO --> " + e.toString());
		}

		return usuariosTypesRetorno;
	}

	/**
	 * Finds users whose nu-cnpj equals the escaped cnpj and, as listarUsuarios does, keeps only
	 * those with a SICDU profile; the result is null when nothing matches. Entries with an empty
	 * login are not dropped here.
	 */
	public List<UsuarioType> listarUsusarioPorCnpj(String cnpj) {

		UsuarioType usuarioType = null;
		List<UsuarioType> usuariosTypes = null;
		List<UsuarioType> usuariosTypesRetorno = null;
		try {

			String entryDN = getUsuarioDN();
			NamingEnumeration results = null;

			SearchControls search = new SearchControls();

			search.setSearchScope(SearchControls.SUBTREE_SCOPE);

			results = context.search(entryDN, "(&(objectClass=*)(nu-cnpj=" + escapeFiltro(cnpj) + "))", search);
			usuariosTypes = new ArrayList<UsuarioType>();
			while (results.hasMore()) {

				usuarioType = new UsuarioType();

				SearchResult searchResult = (SearchResult) results.next();

				Attributes attributes = searchResult.getAttributes();

				Atributos atributoRetorno = montaAtributosRetorno(attributes);

				usuarioType.setAtributos(atributoRetorno);

				usuariosTypes.add(usuarioType);
			}

			if (!usuariosTypes.isEmpty()) {
				usuariosTypesRetorno = new ArrayList<UsuarioType>();
			}

			for (UsuarioType _usuarioType : usuariosTypes) {

				entryDN = "cn=SICDU," + getAplicacaoDN();

				String uniqueMember = escapeFiltro(getUsuarioDN(_usuarioType.getAtributos().get(Atributos.LOGIN)));

				results = null;

				search = new SearchControls();
				search.setSearchScope(SearchControls.SUBTREE_SCOPE);
				results = context.search(entryDN, "(&(objectClass=*)(uniqueMember=" + uniqueMember + "))", search);

				String perfilSicdu = null;

				if (results.hasMore()) {
					SearchResult searchResult = (SearchResult) results.next();
					Attributes attributes = searchResult.getAttributes();
					Attribute attr = attributes.get("cn");
					perfilSicdu = (String) attr.get();

					_usuarioType.getAtributos().put("Tipo Usuario", perfilSicdu);

					usuariosTypesRetorno.add(_usuarioType);
				}
			}

		} catch (Exception e) {
			System.out.println("recuperarUsuarioAutenticado DEBUG ERRO --> " + e.toString());
		}

		return usuariosTypesRetorno;
	}

	/**
	 * Closes the shared context opened by the constructor; call it once the repository is no
	 * longer needed, since the main-server methods all rely on that context.
	 */
	public void fecharRecurso() {
		fecharContexto(context);
	}
	
	/**
	 * Fecha o contexto aberto para uma unica consulta, se ele chegou a ser aberto.
	 */
	private void fecharContexto(DirContext contexto) {
		try {
			// A null context means opening it failed before assignment, so there is nothing to
			// close; close errors are printed rather than thrown and so never replace the
			// exception from the caller's try block.
			if (contexto != null) {
				contexto.close();
			}
		} catch (NamingException e) {
			System.out.println("::: Erro ao fechar recurso " + e.getMessage());
		}
	}

	/**
	 * Reads only uniqueMember from the profile entry and returns true at the first value that is
	 * not blank, so a profile with no real member gives false. A missing profile surfaces as
	 * NamingException.
	 */
	public boolean exiteUsuarioNoPerfil(String aplicacao, String perfil) throws NamingException{
		
		String[] searchAttributes = new String[1]; 
		searchAttributes[0] = "uniqueMember";
		Attributes attributes = null;
		// Gives the same DN as the two-argument getPerfilDN.
		String perfilDn = "cn=" + perfil + "," + getPerfilDN(aplicacao);
		attributes = context.getAttributes(perfilDn, searchAttributes);
		if (attributes != null) {
			Attribute memberAtts = attributes.get("uniqueMember");
			if (memberAtts != null) {
				NamingEnumeration vals = memberAtts.getAll();
				while (vals.hasMoreElements()) {
					// o uniqueMember vazio gravado por adicionarPerfil nao conta como usuario
					if (!((String) vals.nextElement()).trim().equals("")) {
						return true;
					}
				}
			}
		}
		return false;
	}

}
