/*
 * Manages users, applications and profiles in an LDAP directory through JNDI. Users are entries
 * named uid=<login> under usuarioOu. Applications are groupOfUniqueNames entries under
 * aplicacaoOu, and each profile is a groupOfUniqueNames child of its application whose
 * uniqueMember values are user DNs. The constructor opens one bound DirContext, kept in context,
 * which most methods share until fecharRecurso closes it. The methods that read the second
 * ("autenticado") directory instead open an anonymous context for each call. Reads turn search
 * results into Atributos through montaAtributosRetorno, and user searches get their filter from
 * montaFiltroUsuario.
 */
package br.com.obletor.sicdu.core.ldap.main;

import br.com.obletor.sicdu.core.ldap.Atributos;
import br.com.obletor.sicdu.core.ldap.LdapConveniadosProperties;
import br.com.obletor.sicdu.core.ldap.exception.LdapManagerException;
import br.com.obletor.sicdu.core.ldap.exception.PerfilVinculadoException;
import br.com.obletor.sicdu.core.ldap.exception.UsuarioVinculadoCnpjException;
import br.com.obletor.sicdu.core.ldap.node.AplicacaoType;
import br.com.obletor.sicdu.core.ldap.node.PerfilType;
import br.com.obletor.sicdu.core.ldap.node.UsuarioType;
import br.com.obletor.sicdu.core.ldap.seguranca.LdapCredencialConveniado;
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

/**
 * A usable instance exists only once the constructor has bound its connection. The credential
 * object sits in a static field, so every instance built in the same class loader shares it.
 */
public class RepositorioConveniados {

	private static Logger log = Logger
			.getLogger(RepositorioConveniados.class);

	/**
	 * Base DN of the user tree. getUsuarioDN(String) appends it after uid=<escaped login>, and
	 * user searches use it as their search base.
	 */
	private String usuarioOu;

	/**
	 * Base DN of the user tree on the second server. The methods that open an anonymous context
	 * against hostnameAutenticado read it.
	 */
	private String usuarioAutenticadoOu;

	/**
	 * Base DN under which application entries live. Profiles sit one level deeper, as
	 * cn=<profile>,cn=<application>,aplicacaoOu.
	 */
	private String aplicacaoOu;

	/**
	 * Application base DN on the second server, used by the *Autenticado and listarAplicacoes*
	 * methods that read membership there.
	 */
	private String aplicacaoOuUsuarioAutenticado;

	/**
	 * Connection bound with the service credentials in the constructor. Every write and most reads
	 * go through it, and it stays open until fecharRecurso.
	 */
	private DirContext context;

	/**
	 * Host and port of the main server. Besides the constructor bind, isUsuarioValido uses them
	 * for a per-call user bind and isUsuarioCadastrado for an anonymous lookup.
	 */
	private String hostname;

	/**
	 * Host of the second server. It is reached only through getInitialContextAnonimo, so no
	 * credentials are sent there.
	 */
	private String hostnameAutenticado;

	private int port;

	private int portAutenticado;

	/**
	 * Created on the first construction and reused afterwards. recuperarUsuarioArvore also reads
	 * CDU_USUARIO from it to leave the service account out of its results.
	 */
	private static LdapCredencialConveniado credencial;

	/**
	 * The bind happens before the autenticado host and port are read, so a bad autenticado
	 * property still ends in LdapManagerException after the main connection was opened.
	 */
	public RepositorioConveniados() throws LdapManagerException {
		try {			
			// inicializarValores runs only while no credential object exists. Later instances read
			// the values already loaded.
			if (credencial == null) {
				credencial = new LdapCredencialConveniado();
				credencial.inicializarValores();
			}
			// getInitialContext uses this value as SECURITY_PRINCIPAL, so it must be a full bind
			// DN. If it is empty, the connection is opened anonymously.
			String username = credencial.CDU_USUARIO;
			String password = credencial.CDU_PASSWORD;
			
			hostname = LdapConveniadosProperties.getValor("ldap.servico.host");
			// A missing or non-numeric port makes parseInt throw. The catch below wraps that like
			// any other setup failure.
			port = Integer.parseInt(LdapConveniadosProperties
					.getValor("ldap.servico.porta"));
			usuarioOu = LdapConveniadosProperties.getValor("ldap.usuario.ou");
			usuarioAutenticadoOu = LdapConveniadosProperties
					.getValor("ldap.usuario.autenticado.ou");
			aplicacaoOu = LdapConveniadosProperties
					.getValor("ldap.aplicacao.ou");
			aplicacaoOuUsuarioAutenticado = LdapConveniadosProperties
					.getValor("ldap.aplicacao.autenticado.ou");
			// Creating the InitialDirContext connects and binds immediately, so wrong host, port
			// or credentials fail the constructor rather than a later call.
			context = this.getInitialContext(hostname, port, username, password);

			hostnameAutenticado = LdapConveniadosProperties
					.getValor("ldap.servico.host.autenticado");
			portAutenticado = Integer.parseInt(LdapConveniadosProperties
					.getValor("ldap.servico.porta.autenticado"));

		} catch (Exception e) {
			// Every setup failure, including property or parse errors, reaches callers only as
			// LdapManagerException with the original as its cause.
			e.printStackTrace();
			throw new LdapManagerException(e);
		}

	}

	/**
	 * Adiciona um registro de usuario na arvore do Ldap, apartir do
	 * atributos(nome=valor). <br/> <br/>
	 * <b>Caso nenhum objectClass seja informado, são usados: </b>
	 * <ul>
	 * <li>top</li> <li>person</li> <li>organizationalPerson</li>
	 * <li>inetOrgPerson</li> <li>usuarioGeral</li>
	 * 
	 * 
	 * @param atributos
	 * @throws LdapManagerException
	 * @throws UsuarioVinculadoCnpjException
	 * @see br.com.obletor.sicdu.core.ldap.Atributos#getObjectsClass()
	 */
	public void adicionarUsuario(Atributos atributos)
			throws LdapManagerException, UsuarioVinculadoCnpjException {
		// Representa os atributos em um objeto
		Attributes container = new BasicAttributes();

		// Pega o identificador unico de usuario
		String username = atributos.get("uid");

		// verifica se o Usuario contem (ou não) vinculo com cnpj
		Atributos atributo = new Atributos();
		// The duplicate check runs before the uid check. A request without uid but with an already
		// used CNPJ/CPF pair is therefore reported as a duplicate. recuperarUsuario ignores
		// criteria that are missing or empty, so without CNPJ and CPF there is nothing to check.
		atributo.put(Atributos.CNPJ, atributos.get(Atributos.CNPJ));
		// Both identifiers go into one lookup, and montaFiltroUsuario joins them with AND. When
		// both are given, only an entry that carries both values counts as a duplicate.
		atributo.put(Atributos.CPF, atributos.get(Atributos.CPF));
		List<UsuarioType> usuarioVinculoCnpj = null;
		// Example: CNPJ set to c and CPF empty yields a filter with only the CNPJ term, so any
		// existing user with CNPJ c blocks the creation.
		if (!ObjectUtil.stringIsEmpty(atributos.get(Atributos.CNPJ)) || !ObjectUtil.stringIsEmpty(atributos.get(Atributos.CPF))) {
			usuarioVinculoCnpj = this.recuperarUsuario(atributo);
		}
		if (usuarioVinculoCnpj != null && !usuarioVinculoCnpj.isEmpty()) {
			throw new UsuarioVinculadoCnpjException(
					"Usuário já vinculado a este CNPJ");
		}

		// The uid is required because it forms the new entry's DN through getUsuarioDN.
		if (username == null) {
			throw new LdapManagerException(
					"não foi encontrado o atributo uid, ele é obrigatorio para o cadastramento de usuario.");
		}
		// A caller-supplied objectClass list replaces the defaults entirely. It is not merged with
		// them.
		Attribute objClasses = new BasicAttribute("objectClass");
		if (!atributos.getObjectsClass().isEmpty()) {
			for (String className : atributos.getObjectsClass()) {
				objClasses.add(className);
			}
		} else {
			// These are used only when getObjectsClass is empty.
			objClasses.add("top");
			objClasses.add("person");
			objClasses.add("organizationalPerson");
			objClasses.add("inetOrgPerson");
			objClasses.add("usuarioGeral");
		}
		// Adiciona a lista de classe do objeto;
		container.put(objClasses);
		// BasicAttributes.put replaces an attribute with the same ID. A map key named objectClass
		// would therefore overwrite the class list built above.
		Attribute atr = null;
		// Adiciona os atributos no objeto
		for (String chave : atributos.keySet()) {
			// Each map entry becomes a single-valued attribute, uid included. The uid value
			// therefore matches the RDN used in the DN.
			atr = new BasicAttribute(chave, atributos.get(chave));
			container.put(atr);
		}

		// The entry is created at uid=<escaped uid>,usuarioOu. If a later step fails, the created
		// entry stays in the directory.
		try {
			// Cria o Objeto na arvore
			this.context.createSubcontext(getUsuarioDN(username), container);
			log.info("## Usuário  " + username + " cadastrado na arvore.");
			// A new user starts locked with pwdReset TRUE. alterarSenha later clears the lock and
			// sets the flag to FALSE. If either write fails, the catch below reports it with the
			// same message as a failed creation.
			this.lockUsuario(username);
			this.flag("TRUE", username);
			log.info("## Usuário  " + username + " cadastrado com sucesso.");

		}  catch(NamingException ne){
			// NamingException and any other exception are handled alike: printed, then rethrown as
			// LdapManagerException with the cause attached.
			ne.printStackTrace();			
			System.out.println("Usuario Erro Naming Exception " + ne.getMessage());
			throw new LdapManagerException("Estrutura nao encontrada.", ne);
		}catch (Exception e) {
			e.printStackTrace();			
			System.out.println("Usuario Erro Exception " + e.getMessage());
			throw new LdapManagerException("Estrutura nao encontrada.", e);
		}
	}
	
	/**
	 * Replaces pwdReset on the user entry with the given text, which creates the attribute if it
	 * is absent. Callers pass TRUE after creation and FALSE after a password change. Directory
	 * errors propagate as NamingException.
	 */
	public void flag(String flag, String nomeUsuario) throws NamingException{
		Attribute attrPwdReset = new BasicAttribute(
				"pwdReset", flag);
		ModificationItem item = new ModificationItem(
				DirContext.REPLACE_ATTRIBUTE, attrPwdReset);
		context.modifyAttributes(this.getUsuarioDN(nomeUsuario),
				new ModificationItem[] { item });
	}

	/**
	 * Overwrites pwdAccountLockedTime with the fixed value below, whatever it held before.
	 * adicionarUsuario calls this right after creating the entry.
	 */
	public void lockUsuario(String nomeUsuario) throws NamingException {
		Attribute attrPwdLocket = new BasicAttribute(
				"pwdAccountLockedTime", "000001010000Z");
		ModificationItem item = new ModificationItem(
				DirContext.REPLACE_ATTRIBUTE, attrPwdLocket);
		context.modifyAttributes(this.getUsuarioDN(nomeUsuario),
				new ModificationItem[] { item });
		log.info("## Usuário  " + nomeUsuario + " Bloqueado.");
	}

	public void unlockUsuario(String nomeUsuario) throws NamingException {
		// An attribute with no values combined with REPLACE_ATTRIBUTE removes pwdAccountLockedTime
		// from the entry in LDAP. This undoes lockUsuario.
		Attribute attr = new BasicAttribute(
				"pwdAccountLockedTime");

		ModificationItem item = new ModificationItem(
				DirContext.REPLACE_ATTRIBUTE, attr);
		context.modifyAttributes(this.getUsuarioDN(nomeUsuario),
				new ModificationItem[] { item });
		log.info("## Usuário  " + nomeUsuario + " Desbloqueado.");
	}

	/**
	 * Sends every attribute in the map as a REPLACE in a single modify request, which the
	 * directory applies as a whole to that one entry. Profile memberships are left untouched.
	 */
	public void alterarAtributos(UsuarioType usuarioType)
			throws LdapManagerException {
		// The array length equals the map size and the loop fills one slot per key, so every slot
		// is set before the request is sent.
		ModificationItem[] mods = new ModificationItem[usuarioType
				.getAtributos().size()];
		Attribute atr = null;
		int i = 0;
		for (String chave : usuarioType.getAtributos().keySet()) {
			atr = new BasicAttribute(chave, usuarioType.getAtributos().get(
					chave));
			mods[i] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, atr);
			i++;
		}
		// The DN comes from getNome, not from the LOGIN attribute, so the caller must fill the
		// name.
		try {
			context.modifyAttributes(getUsuarioDN(usuarioType.getNome()), mods);
		} catch (Exception e) {
			throw new LdapManagerException(
					"Não foi possivel alterar os atributos do usuario "
							+ usuarioType.getNome());
		}
	}

	/**
	 * Replaces the user's attributes, then makes the profile memberships match exactly those
	 * listed in usuarioType. It first removes the user from every profile currently found and then
	 * adds each requested one. A failure midway leaves the memberships changed up to that point.
	 */
	public void alterarUsuario(UsuarioType usuarioType)
			throws LdapManagerException {
		try {
			// All attribute changes go in one REPLACE request, as in alterarAtributos.
			ModificationItem[] mods = new ModificationItem[usuarioType
					.getAtributos().size()];
			Attribute atr = null;
			int i = 0;
			for (String chave : usuarioType.getAtributos().keySet()) {
				atr = new BasicAttribute(chave, usuarioType.getAtributos().get(
						chave));
				mods[i] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
						atr);
				i++;
			}
			context.modifyAttributes(getUsuarioDN(usuarioType.getNome()), mods);

			// Current memberships are read back from the directory rather than trusted from the
			// argument, so the removal step sees what the groups really hold.
			Atributos atributo = new Atributos();
			atributo.put(Atributos.LOGIN, usuarioType.getNome());
			// recuperarUsuarioAplicacao returns null when its search throws, for example when the
			// entry does not exist. That null leads to the exception below.
			List<UsuarioType> listUsuarioType = recuperarUsuarioAplicacao(atributo);
			UsuarioType _usuarioType = null;
			if (listUsuarioType != null && !listUsuarioType.isEmpty()) {
				_usuarioType = listUsuarioType.get(0);
			} else {
				throw new LdapManagerException("Usuario " + usuarioType.getNome()
						+ " nao encontrado, ou nao e valido.");
			}

			// getAplicacaoes is null when the user is in no profile, because
			// recuperarUsuarioAplicacao sets the list only when it found memberships.
			if (_usuarioType.getAplicacaoes() != null) {
				for (AplicacaoType aplicacaoType : _usuarioType
						.getAplicacaoes()) {
					for (PerfilType perfilType : aplicacaoType.getPerfis()) {
						removerUsuarioDoPerfil(aplicacaoType.getNome(),
								perfilType.getNome(), usuarioType.getNome());
					}
				}
			}

			// Each requested profile is added through adicionarUsuarioAoPerfil, which also tries
			// to add memberOf on the user entry. A null application list leaves the user without
			// memberships.
			if (usuarioType.getAplicacaoes() != null) {
				for (AplicacaoType aplicacaoType : usuarioType.getAplicacaoes()) {
					for (PerfilType perfilType : aplicacaoType.getPerfis()) {
						adicionarUsuarioAoPerfil(aplicacaoType.getNome(),
								perfilType.getNome(), usuarioType.getNome());
					}

				}
			}

		} catch (NamingException e) {
			throw new LdapManagerException("Usuario " + usuarioType.getNome()
					+ " nao encontrado, ou nao e valido.", e);
		}
	}

	/**
	 * 
	 * Modifica um registro de usuario na arvore do Ldap, apartir do
	 * atributos(nome=valor).
	 * 
	 * @param usuarioType
	 * @throws LdapManagerException
	 * @see br.com.obletor.sicdu.core.ldap.Atributos#getObjectsClass()
	 */
	public void modificarUsuario(UsuarioType usuarioType)
			throws LdapManagerException {

		// Follows the same steps as alterarUsuario: replace the attributes, read the current
		// memberships back, remove the user from each of them, then add each profile listed in the
		// argument.
		try {
			ModificationItem[] mods = new ModificationItem[usuarioType
					.getAtributos().size()];
			Attribute atr = null;
			int i = 0;
			for (String chave : usuarioType.getAtributos().keySet()) {
				atr = new BasicAttribute(chave, usuarioType.getAtributos().get(
						chave));
				mods[i] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
						atr);
				i++;
			}

			// Only NamingException is mapped by the catch below. LdapManagerException from the
			// membership helpers reaches the caller unchanged.
			context.modifyAttributes(getUsuarioDN(usuarioType.getNome()), mods);

			Atributos atributo = new Atributos();
			atributo.put(Atributos.LOGIN, usuarioType.getNome());
			List<UsuarioType> listUsuarioType = recuperarUsuarioAplicacao(atributo);
			UsuarioType _usuarioType = null;
			if (listUsuarioType != null && !listUsuarioType.isEmpty()) {
				_usuarioType = listUsuarioType.get(0);
			} else {
				throw new LdapManagerException("Usuario " + usuarioType.getNome()
						+ " nao encontrado, ou nao e valido.");
			}

			if (_usuarioType.getAplicacaoes() != null) {
				for (AplicacaoType aplicacaoType : _usuarioType.getAplicacaoes()) {
					for (PerfilType perfilType : aplicacaoType.getPerfis()) {
						removerUsuarioDoPerfil(aplicacaoType.getNome(),
								perfilType.getNome(), usuarioType.getNome());
					}
				}
			}

			if (usuarioType.getAplicacaoes() != null) {
				for (AplicacaoType aplicacaoType : usuarioType.getAplicacaoes()) {
					for (PerfilType perfilType : aplicacaoType.getPerfis()) {
						adicionarUsuarioAoPerfil(aplicacaoType.getNome(),
								perfilType.getNome(), usuarioType.getNome());
					}

				}
			}

		} catch (NamingException e) {
			throw new LdapManagerException("Usuario " + usuarioType.getNome()
					+ " nao encontrado, ou nao e valido.", e);
		}
	}

	/**
	 * The order is unlock, then replace the given attributes, then set pwdReset to FALSE. If the
	 * attribute replace fails, the account has already been unlocked.
	 */
	public void alterarSenha(UsuarioType usuarioType)
			throws LdapManagerException {
		try {
			unlockUsuario(usuarioType.getNome());
			ModificationItem[] mods = new ModificationItem[usuarioType
					.getAtributos().size()];
			Attribute atr = null;
			int i = 0;
			for (String chave : usuarioType.getAtributos().keySet()) {
				atr = new BasicAttribute(chave, usuarioType.getAtributos().get(
						chave));
				mods[i] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
						atr);
				i++;
			}
			context.modifyAttributes(getUsuarioDN(usuarioType.getNome()), mods);
			// pwdReset becomes FALSE only after the attribute change succeeded. This marks the end
			// of the reset started by adicionarUsuario.
			flag("FALSE", usuarioType.getNome());
		} catch (NamingException e) {
			throw new LdapManagerException("Usuario " + usuarioType.getNome()
					+ " nao encontrado, ou nao e valido.", e);
		}
	}

	/**
	 * Deletes the user entry and then removes its DN from every profile that lists it. The lookup
	 * below replaces the argument with the directory copy when one exists, so the login used
	 * afterwards is the lowercased form from montaAtributosRetorno.
	 */
	public void excluirUsuario(UsuarioType usuarioType)
			throws LdapManagerException {
		try {

			// The login comes from the attribute map of the argument, not from getNome.
			Atributos atributo = new Atributos();
			atributo
					.put(Atributos.LOGIN, usuarioType.getAtributos().get(
							Atributos.LOGIN));

			List<UsuarioType> listaUsuario = recuperarUsuario(atributo);
			// If nothing is found, the argument is kept as given and its own LOGIN attribute names
			// the entry to delete.
			if (listaUsuario != null && listaUsuario.size() > 0) {
				usuarioType = listaUsuario.get(0);
			}

			// The entry is deleted first. The membership search below needs only the DN text,
			// which the group entries still hold.
			context.destroySubcontext(getUsuarioDN(usuarioType.getAtributos()
					.get(Atributos.LOGIN)));

			// recuperarAplicacoUsuario searches the profile groups for uniqueMember equal to this
			// user's DN and yields one application per matching group.
			usuarioType = recuperarAplicacoUsuario(usuarioType);

			// recuperarAplicacoUsuario sets a fresh list before its loop, so a successful search
			// with no matches gives an empty list here.
			if (!usuarioType.getAplicacaoes().isEmpty()) {
				for (AplicacaoType aplicacaoType : usuarioType.getAplicacaoes()) {
					for (PerfilType perfilType : aplicacaoType.getPerfis()) {
						try {
							removerUsuarioDoPerfil(aplicacaoType.getNome(),
									perfilType.getNome(),
									usuarioType.getAtributos().get(
											Atributos.LOGIN));
						} catch (Exception e) {
							// A removal that fails is skipped, so the remaining profiles are still
							// cleaned up and the deletion still counts as successful.
							continue;
						}
					}

				}
			}
		} catch (NameNotFoundException e) {
			// This catch must precede the NamingException one because NameNotFoundException is its
			// subclass. It covers a missing user entry.
			throw new LdapManagerException("Usuario " + usuarioType.getNome()
					+ " Nao encontrado.", e);
		} catch (NamingException e) {
			throw new LdapManagerException("Estrutura nao encontrada.", e);
		}

	}

	/**
	 * <p>
	 * Recuperar usuario apartir da arvore usuarioAutenticado.
	 * </p>
	 * Este Metodo será responsavel de buscar um usuario na arvore
	 * "usuarioAutenticado".
	 * 
	 * @param atributo
	 * @return
	 * @throws LdapManagerException
	 */
	public List<UsuarioType> recuperarUsuarioAutenticado(Atributos atributo)
			throws LdapManagerException {
		UsuarioType usuarioType = null;
		List<UsuarioType> usuariosTypes = null;
		DirContext contextAutenticado = null;
		// Reads the entry and its memberships from the second server over an anonymous connection
		// that the finally block closes. Returns null when the user belongs to no application,
		// even if the entry exists.
		try {

			// The login is escaped for use in a DN. The search starts at the user entry itself, so
			// a missing user raises NameNotFoundException.
			String entryDN = "uid=" + escaparValorDN(atributo.get(Atributos.LOGIN)) + ","
					+ getUsuarioAutenticadoDN();
			NamingEnumeration results = null;
			SearchControls search = new SearchControls();
			search.setSearchScope(SearchControls.SUBTREE_SCOPE);

			// A new anonymous connection is opened per call, so no service credentials reach the
			// second server.
			contextAutenticado = getInitialContextAnonimo(
					hostnameAutenticado, String.valueOf(portAutenticado));

			results = contextAutenticado.search(entryDN,
					"(&(objectclass=*))", search);
			usuarioType = new UsuarioType();
			// Para cada entrada localizada, representa os atributos em forma de
			// bean
			while (results.hasMore()) {
				// Each pass overwrites the attributes, so the last entry found in the subtree is
				// the one kept.
				SearchResult searchResult = (SearchResult) results.next();
				Attributes attributes = searchResult.getAttributes();
				Atributos atributoRetorno = this
						.montaAtributosRetorno(attributes);
				usuarioType.setAtributos(atributoRetorno);
			}

			// Finds every profile group below the application base that lists this user's DN in
			// uniqueMember. The DN is escaped again as a filter value.
			entryDN = getAplicacaoDNUsuarioAutenticado();
			String uniqueMember = "uid=" + escaparValorDN(atributo.get(Atributos.LOGIN)) + ","
					+ getUsuarioAutenticadoDN();
			results = null;
			search = new SearchControls();
			search.setSearchScope(SearchControls.SUBTREE_SCOPE);
			results = contextAutenticado.search(entryDN,
					"(&(objectClass=*)(uniqueMember=" + escaparFiltro(uniqueMember) + "))",
					search);

			String perfilNome = null;
			String aplicacaoNome = null;
			AplicacaoType aplicacaoType = null;
			PerfilType perfilType = null;
			Map<String, AplicacaoType> mAplicao = new HashMap<String, AplicacaoType>();
			while (results.hasMore()) {
				SearchResult searchResult = (SearchResult) results.next();
				Attributes attributes = searchResult.getAttributes();

				Attribute attr = attributes.get("cn");

				// The result name is relative to the search base, such as cn=P1,cn=SICDU. The
				// first comma is at index 5, and skipping it plus the three characters cn= starts
				// at index 9, giving the application name SICDU.
				aplicacaoNome = searchResult.getName().substring(
						searchResult.getName().indexOf(",") + 4,
						searchResult.getName().length());
				perfilNome = (String) attr.get();

				// A SICDU match replaces any earlier SICDU entry in the map. With several SICDU
				// profiles, only the last one returned is kept, both in the map and in Tipo
				// Usuario.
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
				} else if (mAplicao.containsKey(aplicacaoNome)) {
					// A further profile of an application already seen is appended to that
					// application's list, so each application appears once.
					perfilType = new PerfilType();
					perfilType.setNome(perfilNome);
					mAplicao.get(aplicacaoNome).getPerfis().add(perfilType);
					continue;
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
			// The list is built only when at least one membership was found. Otherwise the method
			// returns null.
			if (!mAplicao.isEmpty()) {
				usuarioType.setAplicacaoes(new ArrayList<AplicacaoType>());
				usuarioType.getAplicacaoes().addAll(mAplicao.values());
				usuariosTypes = new ArrayList<UsuarioType>();
				usuariosTypes.add(usuarioType);

			}
		} catch (Exception e) {
			// A missing user entry or base becomes the MN055 message. Every other failure becomes
			// the generic retrieval error.
			if (e instanceof NameNotFoundException) {
				// usuario não existe
				System.out
						.println("recuperarUsuarioAutenticado DEBUG ERRO --> "
								+ e.toString());
				throw new LdapManagerException("MN055",
						"Dados inválidos. Favor verificar e corrigir.", e);
			}
			throw new LdapManagerException(
					"Erro ao recuperar o usuario autenticado.", e);
		} finally {
			// The anonymous connection is closed on success and failure alike. fecharContexto
			// accepts null when the connection was never opened.
			fecharContexto(contextAutenticado);
		}
		return usuariosTypes;
	}

	/**
	 * <p>
	 * Recuperar usuario apartir da arvore geral.
	 * </p>
	 * Este Metodo será responsavel de buscar um usuario na arvore "Geral".
	 * 
	 * @param atributo
	 * @return
	 * @throws LdapManagerException
	 */
	public List<UsuarioType> recuperarUsuarioAplicacao(Atributos atributo)
			throws LdapManagerException {
		UsuarioType usuarioType = null;
		List<UsuarioType> usuariosTypes = null;
		// Uses the shared bound connection and the main trees. It returns a one-element list
		// whenever both searches succeed, and null on any exception, because the catch only
		// prints.
		try {

			String entryDN = "uid=" + escaparValorDN(atributo.get(Atributos.LOGIN)) + ","
					+ getUsuarioDN();
			NamingEnumeration results = null;
			SearchControls search = new SearchControls();
			search.setSearchScope(SearchControls.SUBTREE_SCOPE);
			// Limits the entry read to these attributes, which cover what montaAtributosRetorno
			// copies.
			String[] atributosRetorno = { Atributos.NIS, Atributos.LOGIN,
					Atributos.NOME_COMPLETO, Atributos.CPF,
					Atributos.DATA_NASCIMENTO, Atributos.CNPJ, "Tipo Usuario",
					Atributos.NOME_MAE, "modifyTimeStamp",
					"pwdAccountLockedTime", "CreateTimeStamp",
					"pwdAccountLockedTime" };
			search.setReturningAttributes(atributosRetorno);

			// The base is the user entry itself, so a missing login raises NameNotFoundException
			// and the method returns null.
			results = context.search(entryDN, "(&(objectclass=*))", search);
			usuarioType = new UsuarioType();
			// Para cada entrada localizada, representa os atributos em forma de
			// bean
			while (results.hasMore()) {
				SearchResult searchResult = (SearchResult) results.next();
				Attributes attributes = searchResult.getAttributes();

				Atributos atributoRetorno = this
						.montaAtributosRetorno(attributes);
				usuarioType.setAtributos(atributoRetorno);
			}

			// Membership is found by scanning the whole application subtree for groups whose
			// uniqueMember equals this user's DN.
			entryDN = getAplicacaoDN();
			String uniqueMember = "uid=" + escaparValorDN(atributo.get(Atributos.LOGIN)) + ","
					+ getUsuarioDN();
			results = null;
			search = new SearchControls();
			search.setSearchScope(SearchControls.SUBTREE_SCOPE);

			results = context.search(entryDN,
					"(&(objectClass=*)(uniqueMember=" + escaparFiltro(uniqueMember) + "))",
					search);

			String perfilNome = null;
			String aplicacaoNome = null;
			AplicacaoType aplicacaoType = null;
			PerfilType perfilType = null;
			Map<String, AplicacaoType> mAplicao = new HashMap<String, AplicacaoType>();
			while (results.hasMore()) {
				SearchResult searchResult = (SearchResult) results.next();
				Attributes attributes = searchResult.getAttributes();

				Attribute attr = attributes.get("cn");

				aplicacaoNome = searchResult.getName().substring(
						searchResult.getName().indexOf(",") + 4,
						searchResult.getName().length());
				perfilNome = (String) attr.get();

				// The application name is derived from the relative name as in
				// recuperarUsuarioAutenticado. Only SICDU matches write Tipo Usuario.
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
				} else if (mAplicao.containsKey(aplicacaoNome)) {
					perfilType = new PerfilType();
					perfilType.setNome(perfilNome);
					mAplicao.get(aplicacaoNome).getPerfis().add(perfilType);
					continue;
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
			// Applications stay null when no membership was found, and alterarUsuario and
			// modificarUsuario check for that.
			if (!mAplicao.isEmpty()) {
				usuarioType.setAplicacaoes(new ArrayList<AplicacaoType>());
				usuarioType.getAplicacaoes().addAll(mAplicao.values());

			}

			// The user is returned even without memberships, unlike recuperarUsuarioAutenticado.
			usuariosTypes = new ArrayList<UsuarioType>();
			usuariosTypes.add(usuarioType);

		} catch (Exception e) {
			// Any failure, including a missing entry, is printed and swallowed, so callers see
			// null.
			System.out.println("recuperarUsuarioAutenticado DEBUG ERRO --> "
					+ e.toString());
		}
		return usuariosTypes;
	}

	/**
	 * <p>
	 * Recupera as aplicacoes e perfis do usuario na arvore de aplicacoes.
	 * </p>
	 * 
	 * @param usuarioType
	 * @return
	 * @throws LdapManagerException
	 */
	public UsuarioType recuperarAplicacoUsuario(UsuarioType usuarioType)
			throws LdapManagerException {

		// Fills the argument's application list in place and returns the same object. It creates
		// one AplicacaoType per matching profile group, so a user in two profiles of one
		// application gets two entries with the same name.
		try {

			String entryDN = getAplicacaoDN();

			String uniqueMember = "uid="
					+ escaparValorDN(usuarioType.getAtributos().get(Atributos.LOGIN)) + ","
					+ getUsuarioDN();
			NamingEnumeration results = null;
			SearchControls search = new SearchControls();
			search.setSearchScope(SearchControls.SUBTREE_SCOPE);

			results = context.search(entryDN,
					"(&(objectClass=*)(uniqueMember=" + escaparFiltro(uniqueMember) + "))",
					search);

			AplicacaoType aplicacaoType = null;

			PerfilType perfilType = null;
			// The list is reset before the loop, so earlier values are dropped. A search that
			// throws before this point leaves the previous list in place.
			usuarioType.setAplicacaoes(new ArrayList<AplicacaoType>());
			while (results.hasMore()) {
				SearchResult searchResult = (SearchResult) results.next();
				Attributes attributes = searchResult.getAttributes();
				Attribute attr = attributes.get("cn");

				// The application name is the part of the relative name after the first comma plus
				// three characters: cn=P1,cn=APP gives APP.
				aplicacaoType = new AplicacaoType();
				aplicacaoType.setNome(searchResult.getName().substring(
						searchResult.getName().indexOf(",") + 4,
						searchResult.getName().length()));
				perfilType = new PerfilType();
				perfilType.setNome((String) attr.get());
				aplicacaoType.setPerfis(new ArrayList<PerfilType>());
				aplicacaoType.getPerfis().add(perfilType);
				usuarioType.getAplicacaoes().add(aplicacaoType);
			}

		} catch (Exception e) {
			// Errors are printed and not thrown, so the caller receives the object with whatever
			// was added before the failure.
			System.out.println("recuperarUsuarioAutenticado DEBUG ERRO --> "
					+ e.toString());
		}
		return usuarioType;
	}

	/**
	 * Returns the users directly under usuarioOu that match the given criteria, leaving out
	 * entries without a login and the service account. Exceptions are printed and the users
	 * gathered so far are returned.
	 */
	public List<UsuarioType> recuperarUsuarioArvore(Atributos atributo)
			throws LdapManagerException {

		List<UsuarioType> usuarios = new ArrayList<UsuarioType>();
		try {
			SearchControls search = new SearchControls();
			// With no usable criteria the filter is (&), the empty AND.
			String filter = montaFiltroUsuario(atributo);

			// One-level scope returns only direct children of usuarioOu, unlike recuperarUsuario,
			// which searches the whole subtree.
			search.setSearchScope(SearchControls.ONELEVEL_SCOPE);
			NamingEnumeration resultado = context.search(getUsuarioDN(),
					filter, search);
			Attributes attributes = null;
			UsuarioType usuarioType = null;

			// Para cada entrada localizada, representa os atributos em forma de
			// bean
			while (resultado.hasMore()) {
				usuarioType = new UsuarioType();
				SearchResult searchResult = (SearchResult) resultado.next();
				attributes = searchResult.getAttributes();

				Atributos atributoRetorno = this
						.montaAtributosRetorno(attributes);
				usuarioType.setAtributos(atributoRetorno);
	
				attributes = searchResult.getAttributes();
				
				// seta o cn do usuario
				String uniqueMember = "uid="+ usuarioType.getAtributos().get(Atributos.LOGIN) + "," + getUsuarioDN();				
				// The stored cn is the user's full DN, built from the lowercased login.
				usuarioType.setCn(uniqueMember);
								
				// montaAtributosRetorno stores an empty login when the entry has none, so such
				// entries are skipped here.
				if(!(usuarioType.getAtributos().get(Atributos.LOGIN).equals(""))) {
				
					// ignora o proprio usuario de servico
					Attribute atributeUid = attributes.get(Atributos.LOGIN);
					String uid = (String) atributeUid.get();
					// getUserUID takes the text between the first = and the first comma. A
					// principal uid=svc,ou=x gives svc, which is compared with the entry's raw
					// uid.
					String username = credencial.CDU_USUARIO;
	
					// Only the uid of the service principal is skipped. The uid is read raw here,
					// not lower-cased as in the atributos map.
					if (getUserUID(username).equals(uid)) {
						continue;
					}
	
					
					usuarios.add(usuarioType);
					
				}

			}
			// The list is returned even when empty. An exception midway still returns the entries
			// collected before it.
			return usuarios;
		} catch (Exception e) {
			System.out.println("recuperarUsuarioAutenticado DEBUG ERRO --> "
					+ e.toString());
		}
		return usuarios;
	}

	/**
	 * Recupera um usuario apartir da arvore Geral
	 * 
	 * @param atributo
	 * @return
	 * @throws LdapManagerException
	 */
	public List<UsuarioType> recuperarUsuario(Atributos atributo)
			throws LdapManagerException {

		// Never returns null. Entries without a login are dropped. Users without a SICDU profile
		// are still returned, just without "Tipo Usuario". A directory error is raised as
		// LdapManagerException; any other exception stops the search and returns the users
		// collected up to that point.
		List<UsuarioType> usuarios = new ArrayList<UsuarioType>();
		// Works in two passes. First it collects the matching users, then for each one it looks up
		// a profile under the SICDU application.
		try {
			SearchControls search = new SearchControls();
			String filter = montaFiltroUsuario(atributo);

			// Subtree scope also finds users nested below usuarioOu.
			search.setSearchScope(SearchControls.SUBTREE_SCOPE);

			log.info("#### Consultando com o filtro : " + filter);
			// Requests only the attributes montaAtributosRetorno reads, plus a few that it
			// ignores.
			String[] atributosRetorno = { Atributos.NIS, Atributos.LOGIN,
					Atributos.NOME_COMPLETO, Atributos.CPF,
					Atributos.DATA_NASCIMENTO, Atributos.CNPJ, "Tipo Usuario",
					Atributos.NOME_MAE, "modifyTimeStamp",
					"pwdAccountLockedTime", "CreateTimeStamp",
					"pwdAccountLockedTime" };
			search.setReturningAttributes(atributosRetorno);

			NamingEnumeration resultado = context.search(getUsuarioDN(),
					filter, search);
			Attributes attributes = null;
			UsuarioType usuarioType = null;

			// Para cada entrada localizada, representa os atributos em forma de
			// bean
			while (resultado.hasMore()) {
				log.info("#### Usuarios Encontrados");
				usuarioType = new UsuarioType();
				SearchResult searchResult = (SearchResult) resultado.next();
				attributes = searchResult.getAttributes();
				log.info("#### Montando Atributos de Retorno");
				Atributos atributoRetorno = this
						.montaAtributosRetorno(attributes);
				usuarioType.setAtributos(atributoRetorno);
		
				// Entries without a login are skipped, because the second pass builds the
				// membership DN from the login.
				if(usuarioType.getAtributos().get(Atributos.LOGIN).equals("")) {
					continue;
				}
				
				log.info("#### Login: "
						+ usuarioType.getAtributos().get(Atributos.LOGIN));

				usuarios.add(usuarioType);

			}
			// For each user, only profiles under cn=SICDU are searched. The first match's cn
			// becomes Tipo Usuario, and the user's DN is stored as cn only in that case.
			for (UsuarioType _usuarioType : usuarios) {

				System.out.println("#### Verificando o vinculo com SICDU: "
						+ _usuarioType.getAtributos().get(Atributos.LOGIN));
				log.info("#### Verificando o vinculo com SICDU: "
						+ _usuarioType.getAtributos().get(Atributos.LOGIN));
				// The search base is the SICDU application entry. With subtree scope it covers its
				// profile children too.
				String entryDN = "cn=SICDU," + getAplicacaoDN();

				String uniqueMember = "uid="
						+ escaparValorDN(_usuarioType.getAtributos().get(Atributos.LOGIN))
						+ "," + getUsuarioDN();
				resultado = null;
				search = new SearchControls();
				search.setSearchScope(SearchControls.SUBTREE_SCOPE);
				log.info("#### Consulta:(&(objectClass=*)(uniqueMember="
						+ uniqueMember + "))");
				System.out
						.println("#### Consulta: (&(objectClass=*)(uniqueMember="
								+ uniqueMember + "))");
				resultado = context.search(entryDN,
						"(&(objectClass=*)(uniqueMember=" + escaparFiltro(uniqueMember) + "))",
						search);
				String perfilSicdu = null;
				// Only the first returned profile is used, even if the user is in several SICDU
				// profiles.
				if (resultado.hasMore()) {
					SearchResult searchResult = (SearchResult) resultado.next();
					attributes = searchResult.getAttributes();
					Attribute attr = attributes.get("cn");
					perfilSicdu = (String) attr.get();
					_usuarioType.getAtributos().put("Tipo Usuario", perfilSicdu);
					_usuarioType.setCn(uniqueMember);
				} else {
					System.out.println("#### O usuario "
							+ _usuarioType.getAtributos().get(Atributos.LOGIN)
							+ " nao tem perfil no SICDU");
					System.out.println("#### O usuario "
							+ _usuarioType.getAtributos().get(Atributos.LOGIN)
							+ " nao tem perfil no SICDU");
				}

			}
		} catch (NamingException e) {
			throw new LdapManagerException("Erro ao consultar os usuarios.", e);
		} catch (Exception e) {
			System.out.println("###  ERROR --> " + e.getMessage());

		}
		return usuarios;
	}

	/**
	 * Monta um Map para representar os atributos em forma de bean.
	 * 
	 * @param attributes
	 * @return
	 */
	private Atributos montaAtributosRetorno(Attributes attributes) {
		// Copies nine attributes into a new map, each as its first value or an empty string when
		// absent. Callers can therefore test the login with equals("") without null checks. A
		// non-String value throws ClassCastException, which is printed, and the later keys are
		// then missing.
		Atributos atributo = new Atributos();
		try {

			Attribute attribute = attributes.get(Atributos.CNPJ);
			atributo.put(Atributos.CNPJ, (attribute != null) ? (String) attribute.get() : "");

			attribute = attributes.get(Atributos.CPF);
			atributo.put(Atributos.CPF, (attribute != null) ? (String) attribute.get() : "");

			attribute = attributes.get(Atributos.DATA_NASCIMENTO);
			atributo.put(Atributos.DATA_NASCIMENTO, (attribute != null) ? (String) attribute.get() : "");

			attribute = attributes.get(Atributos.LOGIN);
			// The login is lowercased, so DNs and comparisons built from it later use the
			// lowercase form: ABC becomes abc.
			atributo.put(Atributos.LOGIN, (attribute != null) ? ((String) attribute.get()).toLowerCase() : "");

			attribute = attributes.get(Atributos.NIS);
			atributo.put(Atributos.NIS, (attribute != null) ? (String) attribute.get() : "");

			attribute = attributes.get(Atributos.NOME_COMPLETO);
			atributo.put(Atributos.NOME_COMPLETO, (attribute != null) ? (String) attribute.get() : "");

			attribute = attributes.get(Atributos.NOME_MAE);
			atributo.put(Atributos.NOME_MAE, (attribute != null) ? (String) attribute.get() : "");

			attribute = attributes.get("modifyTimeStamp");
			atributo.put("modifyTimeStamp", (attribute != null) ? (String) attribute.get() : "");

			attribute = attributes.get("pwdAccountLockedTime");
			atributo.put("pwdAccountLockedTime", (attribute != null) ? (String) attribute.get() : "");

		} catch (Exception e) {
			// Failures are printed, and the partly filled map is still returned.
			e.printStackTrace();
		}
		return atributo;
	}

	/**
	 * Monta a String de filtro para a busca de Usuario.
	 *
	 * @return
	 */
	private String montaFiltroUsuario(Atributos atributos) {

		// Builds an AND filter with one equality term for each criterion present and non-empty, in
		// a fixed order, escaping each value. For example, LOGIN a and CPF b give (&(L=a)(C=b)),
		// where L and C are the attribute names held by those constants.
		StringBuffer filtro = new StringBuffer();
		filtro.append("(&");
		// A key that is absent and a key mapped to an empty string both leave the term out.
		if (atributos.containsKey(Atributos.LOGIN)
				&& !atributos.get(Atributos.LOGIN).equals("")) {
			filtro.append("(");
			filtro.append(Atributos.LOGIN);
			filtro.append("=");
			filtro.append(escaparFiltro(atributos.get(Atributos.LOGIN)));
			filtro.append(")");
		}
		if (atributos.containsKey(Atributos.DATA_NASCIMENTO)
				&& !atributos.get(Atributos.DATA_NASCIMENTO).equals("")) {
			filtro.append("(");
			filtro.append(Atributos.DATA_NASCIMENTO);
			filtro.append("=");
			filtro.append(escaparFiltro(atributos.get(Atributos.DATA_NASCIMENTO)));
			filtro.append(")");

		}
		if (atributos.containsKey(Atributos.NOME_COMPLETO)
				&& !atributos.get(Atributos.NOME_COMPLETO).equals("")) {
			filtro.append("(");
			filtro.append(Atributos.NOME_COMPLETO);
			filtro.append("=");
			filtro.append(escaparFiltro(atributos.get(Atributos.NOME_COMPLETO)));
			filtro.append(")");

		}

		if (atributos.containsKey(Atributos.NOME_MAE)
				&& !atributos.get(Atributos.NOME_MAE).equals("")) {
			filtro.append("(");
			filtro.append(Atributos.NOME_MAE);
			filtro.append("=");
			filtro.append(escaparFiltro(atributos.get(Atributos.NOME_MAE)));
			filtro.append(")");
		}
		if (atributos.containsKey(Atributos.CNPJ)
				&& !atributos.get(Atributos.CNPJ).equals("")) {
			filtro.append("(");
			filtro.append(Atributos.CNPJ);
			filtro.append("=");
			filtro.append(escaparFiltro(atributos.get(Atributos.CNPJ)));
			filtro.append(")");
		}
		if (atributos.containsKey(Atributos.CPF)
				&& !atributos.get(Atributos.CPF).equals("")) {
			filtro.append("(");
			filtro.append(Atributos.CPF);
			filtro.append("=");
			filtro.append(escaparFiltro(atributos.get(Atributos.CPF)));
			filtro.append(")");
		}
		if (atributos.containsKey(Atributos.NIS)
				&& !atributos.get(Atributos.NIS).equals("")) {
			filtro.append("(");
			filtro.append(Atributos.NIS);
			filtro.append("=");
			filtro.append(escaparFiltro(atributos.get(Atributos.NIS)));
			filtro.append(")");
		}

		// modifyTimeStamp1 sets an upper bound (<=) and modifyTimeStamp2 a lower bound (>=) on
		// modifyTimeStamp. Together they form a range.
		if (atributos.containsKey("modifyTimeStamp1")
				&& !atributos.get("modifyTimeStamp1").equals("")) {
			filtro.append("(");
			filtro.append("modifyTimeStamp");
			filtro.append("<=");
			filtro.append(escaparFiltro(atributos.get("modifyTimeStamp1")));
			filtro.append(")");
		}

		// Only greater-or-equal is written for this key, so it serves as the start of the range.
		if (atributos.containsKey("modifyTimeStamp2")
				&& !atributos.get("modifyTimeStamp2").equals("")) {
			filtro.append("(");
			filtro.append("modifyTimeStamp");
			filtro.append(">=");
			filtro.append(escaparFiltro(atributos.get("modifyTimeStamp2")));
			filtro.append(")");
		}

		if (atributos.containsKey("pwdAccountLockedTime")
				&& !atributos.get("pwdAccountLockedTime").equals("")) {
			filtro.append("(");
			filtro.append("pwdAccountLockedTime");
			filtro.append("=");
			filtro.append(escaparFiltro(atributos.get("pwdAccountLockedTime")));
			filtro.append(")");
		}

		// The keys pwdChangedTime and pwdChangedTime<= both produce a <= term on pwdChangedTime.
		// pwdChangedTime>= produces the lower bound.
		if (atributos.containsKey("pwdChangedTime")
				&& !atributos.get("pwdChangedTime").equals("")) {
			filtro.append("(");
			filtro.append("pwdChangedTime");
			filtro.append("<=");
			filtro.append(escaparFiltro(atributos.get("pwdChangedTime")));
			filtro.append(")");
		}

		if (atributos.containsKey("pwdChangedTime>=")
				&& !atributos.get("pwdChangedTime>=").equals("")) {
			filtro.append("(");
			filtro.append("pwdChangedTime");
			filtro.append(">=");
			filtro.append(escaparFiltro(atributos.get("pwdChangedTime>=")));
			filtro.append(")");
		}

		if (atributos.containsKey("pwdChangedTime<=")
				&& !atributos.get("pwdChangedTime<=").equals("")) {
			filtro.append("(");
			filtro.append("pwdChangedTime");
			filtro.append("<=");
			filtro.append(escaparFiltro(atributos.get("pwdChangedTime<=")));
			filtro.append(")");

		
		}

		// The creation-date bound below is added only together with a pwdReset criterion, and only
		// when dataControlM is present.
		if (atributos.containsKey("pwdReset")
				&& !atributos.get("pwdReset").equals("")) {
			filtro.append("(");
			filtro.append("pwdReset");
			filtro.append("=");
			filtro.append(escaparFiltro(atributos.get("pwdReset")));
			filtro.append(")");
			
			
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			
		    Calendar c1 = Calendar.getInstance();
		    // dataControlM is parsed as yyyyMMdd. For the 10th of a month, the bound becomes the
		    // 7th of that month followed by 235959Z.
		    if(atributos.containsKey("dataControlM")){
		    	try {
		    		// If parsing fails, the message is printed and the calendar keeps the current
		    		// time, so the bound becomes three days before today.
		    		c1.setTime(sdf.parse(atributos.get("dataControlM")));
		    	} catch (ParseException pe) {
		    		System.out.println("Erro ao realizar o parser da data do ControlM");
		    	}
		    	// Calendar.add carries into month and year, so subtracting three days from the 2nd
		    	// lands at the end of the previous month.
		    	c1.add(Calendar.DAY_OF_YEAR, -3);

		    	// The date is formatted in the JVM's default time zone and then suffixed with Z.
		    	String limiteFim = sdf.format(c1.getTime()) + "235959Z";
		    	filtro.append("(createTimestamp<=");
		    	filtro.append(limiteFim);
		    	filtro.append(")");
		    }
		   

			
		      
		}

		// Closes the outer AND. With no terms the result is (&).
		filtro.append(")");
		return filtro.toString();
	}

	/**
	 * Verifica se o usuario e a senha são validos
	 * 
	 * @param cnUsuario
	 * @param password
	 * @return boolean
	 * @throws LdapManagerException
	 */
	public boolean isUsuarioValido(String cnUsuario, String password)
			throws LdapManagerException {
		// bind simples com senha vazia e tratado como anonimo pelo servidor
		if (password == null || password.equals("")) {
			return false;
		}
		// Validation is a real bind as the user. A successful bind means the password is right.
		try {

			// The uid is turned into the user's DN. Because it is not empty, getInitialContext
			// uses simple authentication.
			DirContext context = getInitialContext(hostname, port,
					getUsuarioDN(cnUsuario), password);
			context.close();
			return true;
		} catch (NameNotFoundException e) {
			throw new LdapManagerException("Usuario " + cnUsuario
					+ " nao encontrado, ou nao e valido.", e);
		} catch (NamingException e) {
			// Wrong credentials and other directory errors give false. Only a missing user DN is
			// raised as an exception.
			return false;
		}
	}

	/**
	 * Verifica se o usuario esta cadastrado na arvore de usuarios
	 * 
	 * @param cnUsuario
	 * @return boolean
	 * @throws LdapManagerException
	 */
	public boolean isUsuarioCadastrado(String cnUsuario)
			throws LdapManagerException {
		// Checks existence with an anonymous connection to the main server, searching one level
		// under usuarioOu for the login. Any hit means registered.
		boolean retorno = false;
		DirContext context = null;
		try {
			// This separate connection is closed in the finally block and never touches the shared
			// context.
			context = getInitialContextAnonimo(hostname, String
					.valueOf(port));

			SearchControls search = new SearchControls();
			Atributos atributo = new Atributos();
			atributo.put(Atributos.LOGIN, cnUsuario);
			String filter = montaFiltroUsuario(atributo);

			// One-level scope means users nested deeper than the direct children are not found
			// here.
			search.setSearchScope(SearchControls.ONELEVEL_SCOPE);
			NamingEnumeration resultado = context.search(getUsuarioDN(),
					filter, search);

			if (resultado.hasMore()) {
				retorno = true;
			} else {
				retorno = false;
			}
		} catch (NameNotFoundException e) {
			throw new LdapManagerException("Usuario " + cnUsuario
					+ " nao encontrado, ou nao e valido.", e);
		} catch (NamingException e) {
			// Any other directory error is reported as not registered rather than thrown.
			retorno = false;
		} finally {
			fecharContexto(context);
		}
		return retorno;
	}

	/**
	 * Adiciona um usuario a um Perfil específico.
	 * 
	 * @param cnAplicacao
	 * @param cnPerfil
	 * @param cnUsuario
	 * @throws LdapManagerException
	 */
	public void adicionarUsuarioAoPerfil(String cnAplicacao, String cnPerfil,
			String cnUsuario) throws LdapManagerException {
		// Makes two writes: it adds the user's DN to the profile's uniqueMember, then adds the
		// profile DN to the user's memberOf. Only the first write is required. For application APP
		// and profile P1 the profile DN is cn=P1,cn=APP,aplicacaoOu.
		try {

			System.out.println("## Vinculando o Usuário  " + cnUsuario
					+ " a aplicação/perfil: "
					+ getPerfilDN(cnAplicacao, cnPerfil));
			log.info("## Vinculando o Usuário  " + cnUsuario
					+ " a aplicação/perfil: "
					+ getPerfilDN(cnAplicacao, cnPerfil));
			// ADD_ATTRIBUTE adds a value. If the DN is already a member, LDAP rejects the
			// duplicate value and the catch below reports the profile as invalid.
			ModificationItem[] mods = new ModificationItem[1];
			Attribute mod = new BasicAttribute("uniqueMember",
					this.getUsuarioDN(cnUsuario));
			mods[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, mod);

			context.modifyAttributes(getPerfilDN(cnAplicacao, cnPerfil), mods);
			System.out.println("## Usuário  " + cnUsuario
					+ " adicionado a: " + getPerfilDN(cnAplicacao, cnPerfil));
			log.info("## Usuário  " + cnUsuario + " adicionado a: "
					+ getPerfilDN(cnAplicacao, cnPerfil));

			// A failure of the memberOf write is only printed, so the membership in uniqueMember
			// stays in place.
			try {
				log.info("## Realizando inclusao atraves do memberof  ");
				ModificationItem[] modsMemberOf = new ModificationItem[1];
				Attribute modMemberOf = new BasicAttribute("memberOf",
						getPerfilDN(cnAplicacao, cnPerfil));
				modsMemberOf[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, modMemberOf);
				context.modifyAttributes(this.getUsuarioDN(cnUsuario), modsMemberOf);
				System.out.println("## Usuário  " + cnUsuario
						+ " adicionado a: " + getPerfilDN(cnAplicacao, cnPerfil));
				log.info("## Usuário  " + cnUsuario + " adicionado a: "
						+ getPerfilDN(cnAplicacao, cnPerfil));
				
			} catch (Exception e) {
				System.out.println("Não foi possivel adicionar perfil ao memeberof");
			}

		} catch (NamingException e) {
			e.printStackTrace();
			// The original exception is printed but not attached to the thrown
			// LdapManagerException.
			throw new LdapManagerException("Aplicacao/perfil  " + cnAplicacao
					+ " " + cnPerfil + " sao invalidos");
		}
	}

	/**
	 * Remove um usuario de um Perfil específico.
	 * 
	 * @param cnAplicacao
	 * @param cnPerfil
	 * @param cnUsuario
	 * @throws LdapManagerException
	 */
	private void removerUsuarioDoPerfil(String cnAplicacao, String cnPerfil,
			String cnUsuario) throws LdapManagerException {
		// Removes exactly this user's DN value from the profile's uniqueMember and leaves the
		// other members. If the value is absent, the directory reports an error, which becomes
		// LdapManagerException.
		try {

			ModificationItem[] mods = new ModificationItem[1];
			Attribute mod = new BasicAttribute("uniqueMember",
					this.getUsuarioDN(cnUsuario));
			// REMOVE_ATTRIBUTE with a value deletes only that value, not the whole attribute.
			mods[0] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, mod);
			context.modifyAttributes(getPerfilDN(cnAplicacao, cnPerfil), mods);
			log.info("Removendo Usuario " + cnUsuario + " do perfil "
					+ cnPerfil);

		} catch (NamingException e) {
			throw new LdapManagerException("Usuario " + cnUsuario
					+ " nao encontrado, ou nao e valido.", e);
		}
	}

	/**
	 * Adiciona um registro de Aplicacao na arvore do Ldap, apartir do
	 * nome/description(nome=valor). <br/>
	 * <br/> <b>Os objectClass usados são: </b>
	 * <ul>
	 * <li>top</li> <li>groupOfUniqueNames</li> <li>description=valor</li> <li>
	 * cn=valor</li>
	 * 
	 * @throws LdapManagerException
	 * @see br.com.obletor.sicdu.core.ldap.Atributos#getObjectsClass()
	 */
	public void adicionarAplicacao(String name, String description)
			throws LdapManagerException {

		// Representa os atributos em um objeto
		Attributes container = new BasicAttributes();

		// The application entry is a groupOfUniqueNames with cn and description. Its profiles are
		// then created as its children by adicionarPerfil.
		Attribute objClasses = new BasicAttribute("objectClass");
		objClasses.add("top");
		objClasses.add("groupOfUniqueNames");
		Attribute ou = new BasicAttribute("cn", name);
		Attribute desc = new BasicAttribute("description", description);
		container.put(objClasses);
		container.put(ou);
		container.put(desc);

		try {

			// The name is placed in the DN as given, so it must already be a valid RDN value.
			this.context.createSubcontext("cn=" + name + ","
					+ getAplicacaoDN(), container);

		} catch (NamingException e) {
			throw new LdapManagerException("Não foi possivel criar Aplicacao.",
					e);
		}
	}

	/**
	 * Remove uma aplicacao.
	 * 
	 * @param aplicacaoType
	 * @throws LdapManagerException
	 */
	public void excluirAplicacao(AplicacaoType aplicacaoType)
			throws LdapManagerException, PerfilVinculadoException {
		// Deletes each listed profile and then the application entry. LDAP deletes only leaf
		// entries, so any profile not in getPerfis keeps the application from being removed.
		try {

			// Each profile must have its application set, because excluirPerfil builds its DN from
			// getAplicacao. A profile with members throws PerfilVinculadoException and stops the
			// loop, and profiles deleted before it stay deleted.
			for (PerfilType perfilType : aplicacaoType.getPerfis()) {
				excluirPerfil(perfilType);
			}
			context.destroySubcontext("cn=" + aplicacaoType.getNome() + ","
					+ getAplicacaoDN());

		} catch (NameNotFoundException e) {
			throw new LdapManagerException("Aplicacao "
					+ aplicacaoType.getNome() + " Nao encontrado.", e);
		} catch (NamingException e) {
			throw new LdapManagerException("Estrutura nao encontrada.", e);
		}
	}

	/**
	 * Adiciona um registro de Perfil na arvore do Ldap, apartir do nome do
	 * perfil(cn=valor), e vincula os usuarios informados. <br/>
	 * <br/> <b>Os objectClass usados são: </b>
	 * <ul>
	 * <li>top</li> <li>groupOfUniqueNames</li>
	 * 
	 * @param perfilType
	 * @throws LdapManagerException
	 * @see br.com.obletor.sicdu.core.ldap.Atributos#getObjectsClass()
	 */
	public void adicionarPerfil(PerfilType perfilType)
			throws LdapManagerException {

		// Creates the profile entry, then adds each named user through adicionarUsuarioAoPerfil.
		// getAplicacao must be set, since the DN is built from it.
		Attributes container = new BasicAttributes();

		Attribute objClasses = new BasicAttribute("objectClass");
		objClasses.add("top");
		objClasses.add("groupOfUniqueNames");
		Attribute ou = new BasicAttribute("cn", perfilType.getNome());
		// An empty placeholder value fills uniqueMember, which the standard groupOfUniqueNames
		// class requires. exiteUsuarioNoPerfil and recuperaMembroPerfil skip blank values for this
		// reason.
		Attribute uniqueMember = new BasicAttribute("uniqueMember", "");
		container.put(uniqueMember);
		container.put(objClasses);
		container.put(ou);
		try {

			this.context.createSubcontext(getPerfilDN(perfilType
					.getAplicacao().getNome(), perfilType.getNome()),
					container);

			if (perfilType.getUsuarios() == null
					|| perfilType.getUsuarios().isEmpty()) {
				return;
			}
			// Users with an empty name are skipped. A failure while adding one user stops the loop
			// with the entry already created.
			for (UsuarioType _usuarioType : perfilType.getUsuarios()) {
				if (!ObjectUtil.stringIsEmpty(_usuarioType.getNome())) {
					adicionarUsuarioAoPerfil(perfilType.getAplicacao()
							.getNome(), perfilType.getNome(), _usuarioType
							.getNome());
				}

			}
		} catch (NamingException e) {
			throw new LdapManagerException("Não foi possivel criar Perfil.", e);
		}

	}

	/**
	 * Altera um Perfil.
	 * 
	 * @param aplicacaoType
	 * @param perfilAtual
	 * @param perfilNovo
	 * @throws LdapManagerException
	 */
	public void alterarPerfil(AplicacaoType aplicacaoType, PerfilType perfilAtual,
			PerfilType perfilNovo) throws LdapManagerException {
		// Renames a profile by recreating it. It reads the members of the current profile, copies
		// them to perfilNovo, deletes the old entry and creates the new one with those members.
		try {

			// listarPerfil loads each profile's members from uniqueMember, so the match found
			// below carries its users.
			List<PerfilType> perfis = this.listarPerfil(aplicacaoType);
			PerfilType _atualTmp = null;

			for (PerfilType _perfilType : perfis) {
				if (_perfilType.getNome()
						.equalsIgnoreCase(perfilAtual.getNome())) {
					_atualTmp = _perfilType;
					break;
				}
			}
			// perfilNovo keeps its own user list when the old profile had no members or was not
			// found.
			if (!ObjectUtil.objectIsNull(_atualTmp)
					&& !ObjectUtil.collectionIsEmpty(_atualTmp.getUsuarios())) {
				perfilNovo.setUsuarios(_atualTmp.getUsuarios());

			}

			perfilNovo.setAplicacao(aplicacaoType);
			// The old entry is deleted before the new one is created. If the creation fails, the
			// old profile is already gone.
			context.destroySubcontext(
					getPerfilDN(aplicacaoType.getNome(), perfilAtual.getNome()));

			// Members are re-added through adicionarUsuarioAoPerfil, which writes both
			// uniqueMember and memberOf.
			this.adicionarPerfil(perfilNovo);

		} catch (NamingException e) {
			throw new LdapManagerException("Perfil " + perfilAtual.getNome()
					+ " nao encontrado, ou nao e valido.", e);
		}
	}

	/**
	 * Remove um Perfil.
	 * 
	 * @param perfilType
	 * @throws LdapManagerException
	 */
	public void excluirPerfil(PerfilType perfilType)
			throws LdapManagerException, PerfilVinculadoException {
		// Refuses to delete while uniqueMember holds any non-blank value, so only an empty
		// profile, or one with just the placeholder, is removed.
		try {
			if (exiteUsuarioNoPerfil(perfilType.getAplicacao().getNome(),
					perfilType.getNome())) {
				throw new PerfilVinculadoException(
						"Existe Usuários vinculados a este Perfil.");
			}
			// Deleting succeeds only for a leaf entry. Profiles have no children in this model.
			context.destroySubcontext(getPerfilDN(perfilType.getAplicacao()
					.getNome(), perfilType.getNome()));

		} catch (NameNotFoundException e) {
			throw new LdapManagerException("Aplicacao "
					+ perfilType.getAplicacao().getNome() + " Nao encontrado.",
					e);
		} catch (NamingException e) {
			throw new LdapManagerException("Estrutura nao encontrada.", e);
		}
	}

	/**
	 * Verifica se o usuario pertence ao perfil (grupo) da aplicacao
	 * 
	 * @param username
	 * @param cnAplicacao
	 * @param groupName
	 * @return
	 * @throws NamingException
	 */
	public boolean usuarioInGrupo(String username, String cnAplicacao,
			String groupName) throws NamingException {
		// Reads the profile's uniqueMember values and compares the uid part of each one with
		// username, ignoring case. For example, uid=ana,ou=x matches ANA.
		String[] searchAttributes = new String[1];
		searchAttributes[0] = "uniqueMember";
		Attributes attributes = context.getAttributes(
				getAplicacaoPerfilDN(cnAplicacao, groupName), searchAttributes);
		if (attributes != null) {
			Attribute memberAtts = attributes.get("uniqueMember");
			if (memberAtts != null) {
				String valor;

				NamingEnumeration vals = memberAtts.getAll();

				while (vals.hasMoreElements()) {
					valor = (String) vals.nextElement();
					// getUserUID extracts the text between the first = and the first comma of the
					// member DN.
					if (username.equalsIgnoreCase(getUserUID(valor))) {
						return true;
					}

				}
			}
		}
		return false;
	}

	/**
	 * Recupera os membros de um perfil
	 * 
	 * @param aplicacaoType
	 * @param perfilType
	 * @return
	 * @throws NamingException
	 */
	public List<UsuarioType> recuperaMembroPerfil(
			AplicacaoType aplicacaoType, PerfilType perfilType)
			throws NamingException {
		// Returns null only when the directory yields no attributes object, and otherwise a list
		// with one UsuarioType per non-blank member. Only the name is set, taken from the member
		// DN's uid part.
		String[] searchAttributes = new String[1];
		searchAttributes[0] = "uniqueMember";
		List<UsuarioType> usuariosMembros = null;

		Attributes attributes = context.getAttributes(getAplicacaoPerfilDN(
				aplicacaoType.getNome(), perfilType.getNome()),
				searchAttributes);

		UsuarioType usuarioType = null;
		// An existing profile with no uniqueMember attribute gives an empty list.
		if (attributes != null) {
			usuariosMembros = new ArrayList<UsuarioType>();
			Attribute memberAtts = attributes.get("uniqueMember");
			if (memberAtts != null) {
				String valor;
				NamingEnumeration vals = memberAtts.getAll();

				while (vals.hasMoreElements()) {
					valor = (String) vals.nextElement();
					// The blank placeholder written by adicionarPerfil is not reported as a
					// member.
					if (!ObjectUtil.stringIsEmpty(valor)) {
						usuarioType = new UsuarioType();
						usuarioType.setNome(getUserUID(valor));
						usuariosMembros.add(usuarioType);

					}

				}
			}
		}
		return usuariosMembros;
	}

	/**
	 * Recupera os membros de um perfil na arvore de usuarios autenticados
	 * 
	 * @param aplicacaoType
	 * @param perfilType
	 * @return
	 * @throws NamingException
	 */
	private List<UsuarioType> recuperaMembroPerfilAutenticado(
			AplicacaoType aplicacaoType, PerfilType perfilType)
			throws NamingException {
		String[] searchAttributes = new String[1];
		searchAttributes[0] = "uniqueMember";
		List<UsuarioType> usuariosMembros = null;

		// Opens its own anonymous connection to the second server for every call.
		// listarPerfilAutenticado calls this once per profile.
		DirContext contextAutenticado = getInitialContextAnonimo(
				hostnameAutenticado, String.valueOf(portAutenticado));

		Attributes attributes = contextAutenticado
				.getAttributes(getAplicacaoPerfilDNAutenticado(
						aplicacaoType.getNome(), perfilType.getNome()),
						searchAttributes);

		UsuarioType usuarioType = null;
		if (attributes != null) {
			usuariosMembros = new ArrayList<UsuarioType>();
			Attribute memberAtts = attributes.get("uniqueMember");
			if (memberAtts != null) {
				String valor;
				NamingEnumeration vals = memberAtts.getAll();

				while (vals.hasMoreElements()) {
					valor = (String) vals.nextElement();
					if (!ObjectUtil.stringIsEmpty(valor)) {
						usuarioType = new UsuarioType();
						usuarioType.setNome(getUserUID(valor));
						usuariosMembros.add(usuarioType);

					}

				}
			}
		}
		// The connection is closed only after the members were read.
		contextAutenticado.close();
		return usuariosMembros;
	}

	/**
	 * Lists every application under the second server's application base, with its profiles and
	 * members. It opens one anonymous connection here, one per application in
	 * listarPerfilAutenticado and one per profile in recuperaMembroPerfilAutenticado.
	 */
	public List<AplicacaoType> listarAplicacoesUsuarioAutenticado()
			throws LdapManagerException {
		List<AplicacaoType> aplicacoes = new LinkedList<AplicacaoType>();
		try {
			DirContext contextAutenticado = getInitialContextAnonimo(
					hostnameAutenticado, String.valueOf(portAutenticado));

			// list returns the names of the direct children only, without their attributes.
			NamingEnumeration<NameClassPair> listaAplicacoes = contextAutenticado
					.list(this.getAplicacaoDNUsuarioAutenticado());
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

			System.out
					.println("####### listarAplicacoesUsuarioAutenticado Debug ERRO ###### --> "
							+ e.toString());
			throw new LdapManagerException(
					"Erro ao listar a arvore apartir da aplicação. ", e);
		}
		return aplicacoes;
	}

	/**
	 * Lista as aplicacoes e seus perfis.
	 * 
	 * @throws LdapManagerException
	 */
	public List<AplicacaoType> listarAplicacoes() throws LdapManagerException {
		// Makes a one-level search for applications and, for each one, a second one-level search
		// at its full DN for its profiles. Only profile names are filled, not members.
		List<AplicacaoType> aplicacoes = new LinkedList<AplicacaoType>();
		try {
			AplicacaoType aplicacao = null;
			String filter = "(&(objectClass=*))";
			SearchControls search = new SearchControls();
			search.setSearchScope(SearchControls.ONELEVEL_SCOPE);
			NamingEnumeration resultado = context.search(getAplicacaoDN(),
					filter, search);
			Attributes attributes = null;
			Attribute atributo = null;
			while (resultado.hasMore()) {
				aplicacao = new AplicacaoType();
				SearchResult result = (SearchResult) resultado.next();
				aplicacao.setNome(ObjectUtil.mount(result.getName()));
				attributes = result.getAttributes();

				atributo = attributes.get("description");
				if(atributo != null){
					// The JNDI attribute classes render toString as the ID, a colon and the
					// values. Taking the text after the first colon drops the ID: description: Foo
					// gives a value starting with the space before Foo.
					String descricao = atributo.toString();
					int indexIni = descricao.indexOf(":");
					String _descricao = descricao.substring(indexIni + 1, descricao.length());
					aplicacao.setDescricao(_descricao);
				}			

				// getNameInNamespace gives the application's full DN, so the same filter and
				// one-level scope now list its profiles.
				NamingEnumeration resultadoPerfil = context.search(result
						.getNameInNamespace(), filter, search);
				PerfilType perfilType = null;
				List perfis = null;
				// The profile list stays null for an application with no children.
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
			throw new LdapManagerException(
					"Erro ao listar a arvore apartir dos usuarios. ", e);
		}
		return aplicacoes;
	}
	
	
	/**
	 * Finds applications whose description and cn equal the given values, ignoring any that are
	 * empty. It returns names and descriptions without profiles.
	 */
	public List<AplicacaoType> listarAplicacoes(AplicacaoType aplicacaoType) throws LdapManagerException {
		List<AplicacaoType> aplicacoes = new LinkedList<AplicacaoType>();
		try {
			
			AplicacaoType aplicacao = null;
			// The clauses are appended to an AND. Nome X alone gives (&(objectClass=*)(cn=X)), and
			// both values empty give (&(objectClass=*)).
			String filter = "(&(objectClass=*)";
						
			if(!ObjectUtil.stringIsEmpty(aplicacaoType.getDescricao())) {
				filter += "(description="+escaparFiltro(aplicacaoType.getDescricao())+")";
			}
			if(!ObjectUtil.stringIsEmpty(aplicacaoType.getNome())) {
				filter += "(cn="+escaparFiltro(aplicacaoType.getNome())+")";
			}	
			
			filter += ")";
			
			SearchControls search = new SearchControls();
			search.setSearchScope(SearchControls.ONELEVEL_SCOPE);
			
			NamingEnumeration resultado = context.search(this.getAplicacaoDN(),filter,search);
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
			throw new LdapManagerException(
					"Erro ao listar a arvore apartir dos usuarios. ", e);
		}
		return aplicacoes;
	}

	/**
	 * Lista os usuarios com o tipo de usuario no SICDU.
	 * 
	 * @throws LdapManagerException
	 */
	public List<UsuarioType> listarUsuarioss() throws LdapManagerException {
		// Lists the direct children of usuarioOu and gives each one a Tipo Usuario, taken from the
		// user's profile in the SICDU application or left empty when there is none.
		List<UsuarioType> usuarios = new LinkedList<UsuarioType>();
		try {
			UsuarioType usuarioType = null;
			String filter = "(&(objectClass=*))";
			SearchControls search = new SearchControls();
			search.setSearchScope(SearchControls.ONELEVEL_SCOPE);
			// No filter on login is applied, so entries without a uid are included too.
			NamingEnumeration resultado = context.search(getUsuarioDN(),
					filter, search);
			Attributes attributes = null;
			AplicacaoType app = new AplicacaoType();
			app.setNome("SICDU");
			String tipoUsuario = "";
			while (resultado.hasMore()) {
				usuarioType = new UsuarioType();
				SearchResult result = (SearchResult) resultado.next();
				usuarioType.setNome(ObjectUtil.mount(result.getName()));
				attributes = result.getAttributes();

				usuarioType.setAtributos(this.montaAtributosRetorno(attributes));

				// Each membership of the listed user becomes one application with its profile.
				UsuarioType usrType = this.recuperarAplicacoUsuario(usuarioType);
				tipoUsuario = "";
				// The comparison ignores case. Since each membership is its own application entry
				// here, get(0) is that membership's profile.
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
			throw new LdapManagerException(
					"Erro ao listar a arvore apartir dos usuarios. ", e);
		}
		return usuarios;
	}

	/**
	 * Lista os perfis de uma aplicacao.
	 * 
	 * @param aplicacao
	 * @throws LdapManagerException
	 */

	public List<PerfilType> listarPerfil(AplicacaoType aplicacao)
			throws LdapManagerException {
		// Lists the children of cn=<application>,aplicacaoOu as profiles and loads each one's
		// members through recuperaMembroPerfil.
		List<PerfilType> perfis = new LinkedList<PerfilType>();
		try {
			NameClassPair ncp = null;
			PerfilType perfil = null;
			// Profile names come from NameClassPair.getName, which is relative to the application
			// entry.
			NamingEnumeration<NameClassPair> listaPerfil = context
					.list(getPerfilDN(aplicacao.getNome()));
			while (listaPerfil.hasMoreElements()) {
				perfil = new PerfilType();
				ncp = listaPerfil.nextElement();
				perfil.setNome(ncp.getName());
				perfil.setAplicacao(aplicacao);
				perfil.setUsuarios(recuperaMembroPerfil(aplicacao, perfil));
				perfis.add(perfil);
			}
		} catch (NamingException e) {
			throw new LdapManagerException(
					"Erro ao listar a arvore apartir do Perfil. ", e);
		}
		return perfis;
	}

	/**
	 * Searches one level below the profile DN using the empty-criteria filter (&).
	 */
	public boolean isPerfilAplicacao(String cnAplicacao, String cnPerfil)
			throws LdapManagerException {
		boolean isPerfilAplicacao = true;
		try {
			SearchControls search = new SearchControls();
			String filter = montaFiltroUsuario(new Atributos());
			search.setSearchScope(SearchControls.ONELEVEL_SCOPE);
			NamingEnumeration resultado = context.search(getAplicacaoPerfilDN(
					cnAplicacao, cnPerfil), filter, search);

			if (resultado.hasMore()) {
				isPerfilAplicacao = true;
			}
		} catch (NamingException e) {

			// A NamingException, such as a missing profile DN, makes the result false.
			isPerfilAplicacao = false;

		}
		return isPerfilAplicacao;
	}

	/**
	 * Same as listarPerfil but against the second server, over an anonymous connection that is
	 * closed after the loop.
	 */
	public List<PerfilType> listarPerfilAutenticado(AplicacaoType aplicacao)
			throws LdapManagerException {
		List<PerfilType> perfis = new LinkedList<PerfilType>();
		try {
			NameClassPair ncp = null;
			PerfilType perfil = null;

			DirContext contextAutenticado = getInitialContextAnonimo(
					hostnameAutenticado, String.valueOf(portAutenticado));

			NamingEnumeration<NameClassPair> listaPerfil = contextAutenticado
					.list(this.getPerfilDNAutenticado(aplicacao.getNome()));
			while (listaPerfil.hasMoreElements()) {
				perfil = new PerfilType();
				ncp = listaPerfil.nextElement();
				perfil.setNome(ncp.getName());
				perfil.setAplicacao(aplicacao);

				perfil.setUsuarios(recuperaMembroPerfilAutenticado(aplicacao,
						perfil));
				perfis.add(perfil);
			}
			contextAutenticado.close();
		} catch (NamingException e) {
			throw new LdapManagerException(
					"Erro ao listar a arvore a partir do Perfil. ", e);
		}
		return perfis;
	}

	/**
	 * Retorna o DN do usuario referente ao atributo uid
	 * 
	 * @param cnUsuario
	 * @return
	 */
	private String getUsuarioDN(String cnUsuario) {
		// The login is DN-escaped before it is joined: a,b becomes a\,b, giving
		// uid=a\,b,usuarioOu. The comma therefore stays in the value and does not split the DN.
		return new StringBuffer().append("uid=").append(escaparValorDN(cnUsuario)).append(",")
				.append(usuarioOu).toString();
	}

	/**
	 * Escapa um valor para uso como componente de um DN
	 * 
	 * @param valor
	 * @return
	 */
	private static String escaparValorDN(String valor) {
		// Null is passed through unchanged, so callers concatenating it get the text null in the
		// DN.
		return valor == null ? null : Rdn.escapeValue(valor);
	}

	/**
	 * Escapa um valor para uso em um filtro de busca (RFC 4515)
	 * 
	 * @param valor
	 * @return
	 */
	private static String escaparFiltro(String valor) {
		if (valor == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		// Each character is mapped on its own, so an escape is never escaped again: a*b becomes
		// a\2ab, and a backslash becomes \5c.
		for (char c : valor.toCharArray()) {
			switch (c) {
			case '\\':
				sb.append("\\5c");
				break;
			case '*':
				sb.append("\\2a");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\0':
				sb.append("\\00");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Retorna o DN da arvore de usuarios
	 * 
	 * @return
	 */
	private String getUsuarioDN() {
		return new StringBuffer().append(usuarioOu).toString();
	}

	/**
	 * Retorna o DN da arvore de usuarios autenticados
	 * 
	 * @return
	 */
	private String getUsuarioAutenticadoDN() {
		return new StringBuffer().append(usuarioAutenticadoOu).toString();
	}

	/**
	 * Retorna a String uid referente ao atributo uid tratado
	 * 
	 * @param userDN
	 * @return
	 */
	private String getUserUID(String userDN) {
		// Takes the text between the first = and the first comma, or up to the end when there is
		// no comma: uid=ana gives ana. Without any =, indexOf returns -1 and the substring starts
		// at 0.
		int start = userDN.indexOf("=");
		int end = userDN.indexOf(",");
		if (end == -1) {
			end = userDN.length();
		}
		String uid = userDN.substring(start + 1, end);
		return uid;
	}

	/**
	 * Retorna a String perfilDN referente ao Perfil na arvore Aplicacao
	 * 
	 * @param cnAplicacao
	 * @param cnPerfil
	 * @return
	 */
	private String getPerfilDN(String cnAplicacao, String cnPerfil) {
		// Example: application APP and profile P1 give cn=P1,cn=APP,aplicacaoOu. The names are
		// used as given, without escaping.
		return new StringBuffer().append("cn=").append(cnPerfil).append(
				",cn=").append(cnAplicacao).append(",").append(aplicacaoOu)
				.toString();
	}

	/**
	 * Retorna o DN da arvore Aplicacao
	 * 
	 * @return
	 */
	private String getAplicacaoDN() {
		return new StringBuffer().append(aplicacaoOu).toString();
	}

	/**
	 * Retorna o DN da arvore Aplicacao de usuarios autenticados
	 * 
	 * @return
	 */
	private String getAplicacaoDNUsuarioAutenticado() {
		return new StringBuffer().append(aplicacaoOuUsuarioAutenticado)
				.toString();
	}

	/**
	 * Retorna a String perfil dn na arvore Aplicacao
	 * 
	 * @param cnAplicacao
	 * @return
	 */
	private String getPerfilDN(String cnAplicacao) {
		// Despite the name, this yields the DN of the application entry, whose children are its
		// profiles. listarPerfil and exiteUsuarioNoPerfil build on it.
		return new StringBuffer().append("cn=").append(cnAplicacao).append(",")
				.append(aplicacaoOu).toString();
	}

	/**
	 * Retorna a String perfil dn na arvore Aplicacao de usuarios autenticados
	 * 
	 * @param cnAplicacao
	 * @return
	 */
	private String getPerfilDNAutenticado(String cnAplicacao) {
		return new StringBuffer().append("cn=").append(cnAplicacao).append(",")
				.append(aplicacaoOuUsuarioAutenticado).toString();
	}

	/**
	 * Retorna a String aplicacao/perfil dn referente a Aplicacao na arvore
	 * Aplicacao
	 * 
	 * @param cnAplicacao
	 * @param cnPerfil
	 * @return
	 */
	private String getAplicacaoPerfilDN(String cnAplicacao, String cnPerfil) {
		// Builds the same string as getPerfilDN(String, String).
		return new StringBuffer().append("cn=").append(cnPerfil).append(
				",cn=").append(cnAplicacao).append(",").append(aplicacaoOu)
				.toString();
	}

	/**
	 * Retorna a String aplicacao/perfil dn referente a Aplicacao na arvore
	 * Aplicacao de usuarios autenticados
	 * 
	 * @param cnAplicacao
	 * @param cnPerfil
	 * @return
	 */
	private String getAplicacaoPerfilDNAutenticado(String cnAplicacao,
			String cnPerfil) {
		return new StringBuffer().append("cn=").append(cnPerfil).append(
				",cn=").append(cnAplicacao).append(",").append(
				aplicacaoOuUsuarioAutenticado).toString();
	}

	/**
	 * Retorna o Contexto Inicial ldap para conexao
	 * 
	 * @param hostname
	 * @param port
	 * @param username
	 * @param password
	 * @return
	 */
	private DirContext getInitialContext(String hostname, int port,
			String username, String password) throws NamingException {
		String providerURL = new StringBuffer("ldap://").append(hostname)
				.append(":").append(port).toString();
		Properties props = new Properties();
		props.put(Context.INITIAL_CONTEXT_FACTORY,
				"com.sun.jndi.ldap.LdapCtxFactory");

		props.put(Context.PROVIDER_URL, providerURL);

		// Credentials are set only for a non-empty principal. Otherwise the connection is
		// anonymous.
		if (username != null && !username.equals("")) {
			props.put(Context.SECURITY_AUTHENTICATION, "simple");
			props.put(Context.SECURITY_PRINCIPAL, username);
			props.put(Context.SECURITY_CREDENTIALS, password == null ? ""
					: password);

		}
		// The Sun LDAP provider connects and binds while creating the context, which is what
		// isUsuarioValido relies on to detect wrong passwords.
		return new InitialDirContext(props);
	}

	/**
	 * Retorna o Contexto Inicial ldap com acesso anonimo
	 * 
	 * @param hostname
	 * @param port
	 * @return
	 * @throws NamingException
	 */
	private DirContext getInitialContextAnonimo(String hostname, String port)
			throws NamingException {
		// No security properties are set, so every operation on this context runs anonymously.
		String providerURL = new StringBuffer("ldap://").append(hostname)
				.append(":").append(port).toString();
		Properties props = new Properties();
		props.put(Context.INITIAL_CONTEXT_FACTORY,
				"com.sun.jndi.ldap.LdapCtxFactory");

		props.put(Context.PROVIDER_URL, providerURL);
		return new InitialDirContext(props);
	}

	/**
	 * Returns the user with the applications and profiles held on the second server only when the
	 * user's SICDU profile is REPRESENTANTE, ignoring case. Otherwise it returns null. Exceptions
	 * are printed and also give null unless the list was already created.
	 */
	public List<UsuarioType> listarAplicacoesRepresentante(String login) {
		UsuarioType usuarioType = null;
		List<UsuarioType> usuariosTypes = null;
		DirContext contextAutenticado = null;
		try {
			String entryDN = "uid=" + escaparValorDN(login) + ","
					+ getUsuarioAutenticadoDN();
			NamingEnumeration results = null;
			SearchControls search = new SearchControls();
			search.setSearchScope(SearchControls.SUBTREE_SCOPE);

			contextAutenticado = getInitialContextAnonimo(
					hostnameAutenticado, String.valueOf(portAutenticado));

			results = contextAutenticado.search(entryDN,"(&(objectclass=*))", search);
			usuarioType = new UsuarioType();
			// Para cada entrada localizada, representa os atributos em forma de
			// bean
			while (results.hasMore()) {
				SearchResult searchResult = (SearchResult) results.next();
				Attributes attributes = searchResult.getAttributes();
				Atributos atributoRetorno = this
						.montaAtributosRetorno(attributes);
				usuarioType.setAtributos(atributoRetorno);
			}

			// Only profiles under cn=SICDU are scanned. When there are several, the last one
			// returned becomes perfilSicdu.
			entryDN = "cn=SICDU," + getAplicacaoDNUsuarioAutenticado();
			String uniqueMember = "uid=" + escaparValorDN(login) + ","
					+ getUsuarioAutenticadoDN();
			results = null;
			search = new SearchControls();
			search.setSearchScope(SearchControls.SUBTREE_SCOPE);

			results = contextAutenticado.search(entryDN,"(&(objectClass=*)(uniqueMember=" + escaparFiltro(uniqueMember) + "))",search);

			String perfilSicdu = null;

			// Each match overwrites the previous one, so only the last cn counts.
			while (results.hasMore()) {
				SearchResult searchResult = (SearchResult) results.next();
				Attributes attributes = searchResult.getAttributes();
				Attribute attr = attributes.get("cn");
				perfilSicdu = (String) attr.get();
			}

			System.out.println("Perfil sicdu : " + perfilSicdu);
			// The equalsIgnoreCase call is on the constant, so a user without a SICDU profile
			// (null) simply fails the test.
			if ("REPRESENTANTE".equalsIgnoreCase(perfilSicdu)) {

				entryDN = getAplicacaoDNUsuarioAutenticado();
				uniqueMember = "uid=" + escaparValorDN(login) + "," + getUsuarioAutenticadoDN();
				results = null;
				search = new SearchControls();
				search.setSearchScope(SearchControls.SUBTREE_SCOPE);

				results = contextAutenticado.search(entryDN,"(&(objectClass=*)(uniqueMember=" + escaparFiltro(uniqueMember) + "))",search);

				String perfil = null;
				String aplicacao = null;
				usuariosTypes = new ArrayList<UsuarioType>();
				usuarioType.setAplicacaoes(new ArrayList<AplicacaoType>());
				AplicacaoType aplicacaoType = null;
				PerfilType perfilType = null;
				
				// SICDU memberships are skipped here. Every other profile is grouped under its
				// application name.
				while (results.hasMore()) {
					aplicacaoType = null;
					SearchResult searchResult = (SearchResult) results.next();
					Attributes attributes = searchResult.getAttributes();

					aplicacao = searchResult.getName().substring(
							searchResult.getName().indexOf(",") + 4,
							searchResult.getName().length());

					Attribute attr = attributes.get("cn");

					perfil = (String) attr.get();
					
					if (aplicacao.equals("SICDU")) {
						continue;
					} else {
						// An application already listed is removed and re-added at the end with
						// the new profile. Breaking right after the removal ends the loop before
						// its iterator is used again.
						for (AplicacaoType aplType : usuarioType
								.getAplicacaoes()) {
							if (aplType.getNome()
									.equalsIgnoreCase(aplicacao)) {
								aplicacaoType = aplType;
								usuarioType								
									.getAplicacaoes().remove(aplType);
								break;
							}
						}
						
						// A new application is created only when none with that name, ignoring
						// case, was found.
						if (aplicacaoType == null) {
							aplicacaoType = new AplicacaoType();
						}
						
						perfilType = new PerfilType();
						perfilType.setNome(perfil);
						if(aplicacaoType.getPerfis() == null){
							aplicacaoType.setPerfis(new ArrayList<PerfilType>());
						}
						
						aplicacaoType.getPerfis().add(perfilType);
						aplicacaoType.setNome(aplicacao);
						usuarioType.getAplicacaoes().add(aplicacaoType);
						
					}					

				}
				usuarioType.getAtributos().put("Tipo Usuario", perfilSicdu);
				usuariosTypes.add(usuarioType);
			}
		} catch (Exception e) {
			System.out.println("recuperarUsuarioAutenticado DEBUG ERRO --> "
					+ e.toString());
		} finally {
			fecharContexto(contextAutenticado);
		}
		return usuariosTypes;
	}

	
	/**
	 * Same as listarAplicacoesRepresentante without the REPRESENTANTE check, so every user gets
	 * their non-SICDU applications and their SICDU profile in Tipo Usuario.
	 */
	public List<UsuarioType> listarAplicacoesGeral(String login) {
		UsuarioType usuarioType = null;
		List<UsuarioType> usuariosTypes = null;
		DirContext contextAutenticado = null;
		try {
			String entryDN = "uid=" + escaparValorDN(login) + ","
					+ getUsuarioAutenticadoDN();
			NamingEnumeration results = null;
			SearchControls search = new SearchControls();
			search.setSearchScope(SearchControls.SUBTREE_SCOPE);

			contextAutenticado = getInitialContextAnonimo(
					hostnameAutenticado, String.valueOf(portAutenticado));

			results = contextAutenticado.search(entryDN,"(&(objectclass=*))", search);
			usuarioType = new UsuarioType();
			// Para cada entrada localizada, representa os atributos em forma de
			// bean
			while (results.hasMore()) {
				SearchResult searchResult = (SearchResult) results.next();
				Attributes attributes = searchResult.getAttributes();
				Atributos atributoRetorno = this
						.montaAtributosRetorno(attributes);
				usuarioType.setAtributos(atributoRetorno);
			}

			entryDN = "cn=SICDU," + getAplicacaoDNUsuarioAutenticado();
			String uniqueMember = "uid=" + escaparValorDN(login) + ","
					+ getUsuarioAutenticadoDN();
			results = null;
			search = new SearchControls();
			search.setSearchScope(SearchControls.SUBTREE_SCOPE);

			results = contextAutenticado.search(entryDN,"(&(objectClass=*)(uniqueMember=" + escaparFiltro(uniqueMember) + "))",search);

			String perfilSicdu = null;

			while (results.hasMore()) {
				SearchResult searchResult = (SearchResult) results.next();
				Attributes attributes = searchResult.getAttributes();
				Attribute attr = attributes.get("cn");
				perfilSicdu = (String) attr.get();
			}

			System.out.println("Perfil sicdu : " + perfilSicdu);
			// This second search covers the whole application base, so profiles of every
			// application are returned, SICDU included, and skipped below.
			entryDN = getAplicacaoDNUsuarioAutenticado();
			uniqueMember = "uid=" + escaparValorDN(login) + "," + getUsuarioAutenticadoDN();
			results = null;
			search = new SearchControls();
			search.setSearchScope(SearchControls.SUBTREE_SCOPE);

			results = contextAutenticado.search(entryDN,"(&(objectClass=*)(uniqueMember=" + escaparFiltro(uniqueMember) + "))",search);

			String perfil = null;
			String aplicacao = null;
			// An exception before this line returns null. After it, the list is returned empty,
			// since the user is added only at the end.
			usuariosTypes = new ArrayList<UsuarioType>();
			usuarioType.setAplicacaoes(new ArrayList<AplicacaoType>());
			AplicacaoType aplicacaoType = null;
			PerfilType perfilType = null;
			
			while (results.hasMore()) {
				aplicacaoType = null;
				SearchResult searchResult = (SearchResult) results.next();
				Attributes attributes = searchResult.getAttributes();

				aplicacao = searchResult.getName().substring(
						searchResult.getName().indexOf(",") + 4,
						searchResult.getName().length());

				Attribute attr = attributes.get("cn");

				perfil = (String) attr.get();
				
				if (aplicacao.equals("SICDU")) {
					continue;
				} else {
					for (AplicacaoType aplType : usuarioType
							.getAplicacaoes()) {
						if (aplType.getNome()
								.equalsIgnoreCase(aplicacao)) {
							aplicacaoType = aplType;
							usuarioType								
								.getAplicacaoes().remove(aplType);
							break;
						}
					}
					
					if (aplicacaoType == null) {
						aplicacaoType = new AplicacaoType();
					}
					
					perfilType = new PerfilType();
					perfilType.setNome(perfil);
					if(aplicacaoType.getPerfis() == null){
						aplicacaoType.setPerfis(new ArrayList<PerfilType>());
					}
					
					aplicacaoType.getPerfis().add(perfilType);
					aplicacaoType.setNome(aplicacao);
					usuarioType.getAplicacaoes().add(aplicacaoType);
					
				}					

			}
			// Tipo Usuario is null when the user has no SICDU profile.
			usuarioType.getAtributos().put("Tipo Usuario", perfilSicdu);
			usuariosTypes.add(usuarioType);
		} catch (Exception e) {
			System.out.println("recuperarUsuarioAutenticado DEBUG ERRO --> "
					+ e.toString());
		} finally {
			fecharContexto(contextAutenticado);
		}
		return usuariosTypes;
	}
	
	/**
	 * Returns only users under usuarioOu, at any depth, that belong to a SICDU profile, with that
	 * profile in Tipo Usuario. It returns null when no entry has a login, and an empty list when
	 * some do but none is in SICDU.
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
			// Para cada entrada localizada, representa os atributos em forma de
			// bean
			while (results.hasMore()) {
				usuarioType = new UsuarioType();
				SearchResult searchResult = (SearchResult) results.next();
				Attributes attributes = searchResult.getAttributes();

				Atributos atributoRetorno = this
						.montaAtributosRetorno(attributes);
				usuarioType.setAtributos(atributoRetorno);

				if (usuarioType.getAtributos().get(Atributos.LOGIN).equals("")) {
					continue;
				}
				usuariosTypes.add(usuarioType);

			}
			// The result list is created only when candidates exist, and users without a SICDU
			// profile are not added to it.
			if (!usuariosTypes.isEmpty()) {
				usuariosTypesRetorno = new ArrayList<UsuarioType>();
			}
			// One extra search per user checks the SICDU subtree for a group listing that user's
			// DN.
			for (UsuarioType _usuarioType : usuariosTypes) {

				entryDN = "cn=SICDU," + getAplicacaoDN();
				String uniqueMember = "uid="
						+ escaparValorDN(_usuarioType.getAtributos().get(Atributos.LOGIN))
						+ "," + getUsuarioDN();
				results = null;
				search = new SearchControls();
				search.setSearchScope(SearchControls.SUBTREE_SCOPE);
				results = context.search(entryDN,"(&(objectClass=*)(uniqueMember=" + escaparFiltro(uniqueMember) + "))",search);
				String perfilSicdu = null;
				// Only the first SICDU profile found is used.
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
			System.out.println("recuperarUsuarioAutenticado DEBUG ERRO --> "
					+ e.toString());
		}
		return usuariosTypesRetorno;
	}

	/**
	 * Returns the users whose nu-cnpj equals the given value and who belong to a SICDU profile. It
	 * gives null when no entry matches and an empty list when matches exist but none is in SICDU.
	 */
	public List<UsuarioType> listarUsusarioPorCnpj(String cnpj) {
		UsuarioType usuarioType = null;
		List<UsuarioType> usuariosTypes = null;
		List<UsuarioType> usuariosTypesRetorno = null;
		try {
			String entryDN = this.getUsuarioDN();
			NamingEnumeration results = null;
			SearchControls search = new SearchControls();
			search.setSearchScope(SearchControls.SUBTREE_SCOPE);
			// The CNPJ value is filter-escaped, so characters such as * are matched literally
			// rather than as wildcards.
			results = context.search(entryDN,
					"(&(objectClass=*)(nu-cnpj=" + escaparFiltro(cnpj) + "))", search);
			usuariosTypes = new ArrayList<UsuarioType>();
			// Para cada entrada localizada, representa os atributos em forma de
			// bean
			while (results.hasMore()) {
				usuarioType = new UsuarioType();
				SearchResult searchResult = (SearchResult) results.next();
				Attributes attributes = searchResult.getAttributes();
				Atributos atributoRetorno = this.montaAtributosRetorno(attributes);
				usuarioType.setAtributos(atributoRetorno);
				usuariosTypes.add(usuarioType);
			}
			// Exceptions at any point are printed, and whatever list exists at that moment is
			// returned.
			if (!usuariosTypes.isEmpty()) {
				usuariosTypesRetorno = new ArrayList<UsuarioType>();
			}
			for (UsuarioType _usuarioType : usuariosTypes) {

				entryDN = "cn=SICDU," + getAplicacaoDN();
				String uniqueMember = "uid="
						+ escaparValorDN(_usuarioType.getAtributos().get(Atributos.LOGIN))
						+ "," + getUsuarioDN();
				results = null;
				search = new SearchControls();
				search.setSearchScope(SearchControls.SUBTREE_SCOPE);
				results = context.search(entryDN,"(&(objectClass=*)(uniqueMember=" + escaparFiltro(uniqueMember) + "))",search);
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
			System.out.println("recuperarUsuarioAutenticado DEBUG ERRO --> "
					+ e.toString());
		}
		return usuariosTypesRetorno;
	}

	/**
	 * Fecha o contexto LDAP.
	 */
	public void fecharRecurso() {
		// Closes only the shared bound connection. Anonymous per-call connections are closed by
		// the methods that open them.
		fecharContexto(context);
	}

	/**
	 * Fecha o contexto aberto para uma unica consulta, se ele chegou a ser aberto.
	 */
	private void fecharContexto(DirContext contexto) {
		// Accepts null, for a connection that was never opened, and only prints close errors. A
		// finally block calling this therefore never replaces the exception already in flight.
		try {
			if (contexto != null) {
				contexto.close();
			}
		} catch (NamingException e) {
			System.out.println("::: Erro ao fechar recurso " + e.getMessage());
		}
	}

	/**
	 * 
	 * Checa se existe usuario no perfil
	 * 
	 * @param aplicacao
	 * @param perfil
	 * @return boolean
	 * @throws NamingException
	 */
	public boolean exiteUsuarioNoPerfil(String aplicacao, String perfil)
			throws NamingException {

		String[] searchAttributes = new String[1];
		searchAttributes[0] = "uniqueMember";

		// Builds the same DN as getPerfilDN(String, String). A missing profile raises
		// NameNotFoundException, which excluirPerfil reports as a missing application.
		String perfilDn = "cn=" + perfil + "," + this.getPerfilDN(aplicacao);

		String element;

		Attributes attributes = context.getAttributes(perfilDn, searchAttributes);

		if (attributes != null) {

			Attribute memberAtts = attributes.get("uniqueMember");

			if (memberAtts != null) {

				NamingEnumeration vals = memberAtts.getAll();
				while (vals.hasMoreElements()) {
					element = (String) vals.nextElement();
					// Blank values, such as the placeholder from adicionarPerfil, are ignored. The
					// first non-blank member makes the result true.
					if(!element.trim().equals(""))
					{
						System.out.println(">> "+element);
						return true;
						
					}				

				}

			}
		}

		return false;
	}

}
